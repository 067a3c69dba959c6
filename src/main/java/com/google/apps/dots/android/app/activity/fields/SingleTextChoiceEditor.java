/*
 * Spinner-based editor that lets the user pick at most one value from a fixed list of text values.
 * Position 0 holds a placeholder for no choice, and each later position p shows the text of
 * choices.get(p - 1), so hasValue and getValues account for that offset. Any selection change,
 * including losing the selection, is reported through the handler given to setChangeHandler.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.apps.currentsdev.R;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;

import java.util.List;

/**
 * Single text editor that provides single text choice feature.
 */
public class SingleTextChoiceEditor extends Spinner implements FieldEditor {

  /**
   * Holds the same list passed to the constructor. Its order must match the adapter rows that
   * follow the placeholder.
   */
  private List<Value> choices;
  private ChangeHandler changeHandler;

  public SingleTextChoiceEditor(Context context, List<Value> values, String selectedChoice) {
    super(context);
    choices = values;
    final List<String> allChoices = Lists.newArrayList();
    allChoices.add(0, context.getString(R.string.list_item_empty_value));
    for (Value singleChoice : values) {
      // Values without text get an empty label but still take a row, which keeps the index offset
      // aligned.
      allChoices.add(singleChoice.hasText() ? singleChoice.getText().getValue() : "");
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
        android.R.layout.simple_spinner_item, allChoices);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    setAdapter(adapter);
    if (!Strings.isNullOrEmpty(selectedChoice)) {
      // indexOf finds the first matching label, so a repeated text selects its first occurrence,
      // and an unknown text gives -1.
      setSelection(allChoices.indexOf(selectedChoice));
    }

    setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        changed();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        changed();
      }
    });
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  /**
   * Position 0 is the placeholder, and a missing selection reports a negative position, so only
   * real choices count.
   */
  @Override
  public boolean hasValue() {
    // Include one for the empty value
    return getSelectedItemPosition() > 0;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  protected void changed() {
    if (changeHandler != null) {
      changeHandler.changed();
    }
  }

  @Override
  public void setChangeHandler(ChangeHandler theChangeHandler) {
    changeHandler = theChangeHandler;
  }

  @Override
  public List<Value> getValues() {
    List<Value> values = Lists.newArrayList();
    // Don't include the empty value at index 0.
    int valueIndex = getSelectedItemPosition() - 1;
    // With choices [A, B], position 2 gives index 1 and returns [B]. Position 0 returns an empty
    // list.
    if (hasValue() && valueIndex >= 0 && valueIndex < choices.size()) {
      values.add(choices.get(valueIndex));
    }
    return values;
  }

  @Override
  public Item.Type getType() {
    return Item.Type.TEXT;
  }
}
