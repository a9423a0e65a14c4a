/*
 * Shows an alert dialog with a single text field and passes the trimmed text to the callback when
 * OK is pressed. Cancel closes it without calling back.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.util.BitmapCallback;

public abstract class TextInputDialog {

  public static void showTextInput(Context context, String title, final BitmapCallback callback) {
    showTextInputWithType(context, title, callback, InputType.TYPE_CLASS_TEXT);
  }

  /**
   * inputType takes InputType flags; showTextInput passes plain TYPE_CLASS_TEXT.
   */
  public static void showTextInputWithType(Context context, String title, final BitmapCallback callback, int inputType) {
    AlertDialog.Builder alert = new AlertDialog.Builder(context);

    alert.setTitle(title);

    // Set an EditText view to get user input
    final EditText inputText = new EditText(context);
    inputText.setInputType(inputType);
    alert.setView(inputText);

    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int whichButton) {
          // Trimmed, so "  hi " gives "hi". An empty field gives "" rather than null.
          String titleText = inputText.getText().toString().trim(); 
          callback.onResult(titleText);

        }
      });

    // The callback is never called on this path, so callers get no signal that the dialog was
    // cancelled.
    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
          dialog.cancel();
        }
      });

    alert.show();
  }
}
