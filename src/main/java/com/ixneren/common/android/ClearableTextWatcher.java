/*
 * Ties an EditText to a clear button and a Listener. The clear button is visible only while there
 * is text, and text changes, submit actions and clears are forwarded to the listener. The
 * constructor runs init(), which puts the default text into an empty field before registering this
 * object as text watcher and editor-action listener. setText() and clear() change the EditText
 * itself, so they also pass through afterTextChanged.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Utility for monitoring edit text changes in order to show/hide a clearButton, call listener on
 * submits and notify when a clear has been handled.
 */
public class ClearableTextWatcher implements TextWatcher, TextView.OnEditorActionListener {

  private EditText editText;
  private View clearView;
  private Listener listener;

  public static interface Listener {
    public void onTextChanged(ClearableTextWatcher textWatcher, String text);
    public void onSubmit(ClearableTextWatcher textWatcher, String text);
    public void onClear(ClearableTextWatcher textWatcher);
  }

  public ClearableTextWatcher(EditText editText, View clearView, Listener listener,
      String defaultText) {
    // No submit view is passed here, so only keyboard actions trigger onSubmit.
    init(editText, clearView, null, listener, defaultText);
  }


  private void init(EditText editText, View clearView, View submitView, Listener listener,
      String defaultText) {
    this.listener = listener;

    this.editText = editText;
    this.clearView = clearView;

    // The default is applied before the watcher is registered below, so the listener is not told
    // about it.
    if (getText() == null || getText().equals("")) {
      if (defaultText != null) {
        setText(defaultText);
      }
    }

    editText.addTextChangedListener(this);
    editText.setOnEditorActionListener(this);
    // Visibility is set from the field's actual content, which covers both the default text and
    // text that was already present.
    clearView.setVisibility(editText.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
    clearView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        clear();
      }
    });

    if (submitView != null) {
      submitView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          listener.onSubmit(ClearableTextWatcher.this, getText());
        }
      });
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Search or Done actions, or a hardware Enter key-down, count as a submit. Returning true
    // consumes the event, while other actions return false and fall through to the default
    // handling.
    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId ==  EditorInfo.IME_ACTION_DONE ||
        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      listener.onSubmit(this, getText());
      return true;
    }

    return false;
  }

  public void requestFocus() {
    editText.requestFocus();
  }

  public void setText(String text) {
    editText.setText(text);
    // text must be non-null, since its length is read here.
    clearView.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
  }

  public String getText() {
    return editText.getText().toString();
  }


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    final String newValue = getText();
    clearView.setVisibility(newValue.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    // Runs for every change, including those made through setText and clear().
    listener.onTextChanged(this, newValue);
  }

  /**
   * Clears text in EditText and notifies listener.
   */
  public void clear() {
    // setText fires afterTextChanged first, so the listener gets onTextChanged with an empty
    // string before onClear.
    setText("");
    editText.requestFocus();
    listener.onClear(this);
  }

  public void showKeyboard(final Context context) {
    final InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    // Request the keyboard again shortly after, in case the first request was ignored.
    editText.postDelayed(new Runnable() {

      @Override
      public void run() {
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }

  public void hideKeyboard(final Context context) {
    final InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the field's window token, so it has an effect only while the field is attached to a
    // window.
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }
}
