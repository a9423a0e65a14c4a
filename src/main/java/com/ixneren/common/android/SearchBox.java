/*
 * The constructor does all the wiring. It fills in the initial text, then attaches a text watcher,
 * an editor-action listener and, if given, a button click handler. All of them report to the one
 * Listener. search reads the field's text at the moment of the action, so it always sends what is
 * shown. focus and the keyboard methods act on the same field.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Binds a text field and a search button: the keyboard's search (or enter) key and the button
 * search for the current text, an edit reports the changed query, and emptying the field reports
 * that the search was cleared.
 */
public class SearchBox {

  public interface Listener {
    void onQueryChanged(SearchBox box, String query);

    void onSearch(SearchBox box, String query);

    void onSearchCleared(SearchBox box);
  }

  private final EditText editText;
  private final Listener listener;

  public SearchBox(EditText editText, View searchButton, Listener listener, String initialQuery) {
    this.editText = editText;
    this.listener = listener;
    // The text is set before the watcher is added, so the initial query triggers neither
    // onQueryChanged nor onSearchCleared. Moving the selection to the end puts the cursor after
    // the text.
    if (initialQuery != null) {
      editText.setText(initialQuery);
      editText.setSelection(initialQuery.length());
    }
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit gives exactly one callback. Deleting "ab" down to "a" reports "a" as the
        // query, and deleting that last "a" reports a cleared search, not an empty query.
        if (s.length() == 0) {
          SearchBox.this.listener.onSearchCleared(SearchBox.this);
        } else {
          SearchBox.this.listener.onQueryChanged(SearchBox.this, s.toString());
        }
      }
    });
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search and done actions, or a hardware enter press on key-down, start a search.
        // Returning true consumes the action, so the editor skips its own default for it. The
        // enter key's up event gets false, so it does not search a second time.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
          search();
          return true;
        }
        return false;
      }
    });
    // The button is optional; when it is null, only the keyboard can start a search.
    if (searchButton != null) {
      searchButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          search();
        }
      });
    }
  }

  private void search() {
    // An empty field still reaches onSearch, with "".
    listener.onSearch(this, editText.getText().toString());
  }

  public void focus() {
    editText.requestFocus();
  }

  public void showKeyboard(Activity activity) {
    AppInfo.showKeyboard(activity, editText);
  }

  public void hideKeyboard(Activity activity) {
    AppInfo.hideKeyboard(activity, editText);
  }
}
