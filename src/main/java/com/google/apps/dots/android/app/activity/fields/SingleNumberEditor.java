/*
 * Number-only variant of the text editor. It stores the text as a parsed long in the Number part
 * of a value, and it counts the field as valid only when the whole text parses.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.content.Context;
import android.text.InputType;

import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.protos.dots.DotsShared.Form.Field;
import com.google.protos.dots.DotsShared.Item.Value.Builder;
import com.google.protos.dots.DotsShared.Item.Value.Number;

/**
 * Basic number editor.
 */
public class SingleNumberEditor extends SingleTextEditor {

  public SingleNumberEditor(Context context, Field field, Long inputValue, AndroidUtil theAndroidUtil) {
    // A null input starts with empty text, so hasValue() is false until the user types.
    super(context, field, (inputValue == null) ? "" : inputValue.toString(), theAndroidUtil);
    setInputType(InputType.TYPE_CLASS_NUMBER);
  }

  @Override
  protected Builder setValueFromText(Builder valueBuilder, String text) {
    // Long.parseLong throws NumberFormatException on text such as "12.5" or on digits beyond the
    // long range. isValid() checks the same parse.
    Long num = Long.parseLong(text);
    return valueBuilder.setNumber(Number.newBuilder().setValue(num));
  }

  @Override
  public boolean isValid() {
    boolean valid = false;
    try {
      Long.parseLong(getText().toString());
      valid = true;
    } catch (NumberFormatException e) {
    }
    return valid;
  }
}
