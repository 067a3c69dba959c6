/*
 * EditText-based editor for one text value, configured from a form Field. URL fields get a URI
 * keyboard, multiline fields get a fixed 10-line box, and all other fields stay single line. Key
 * events trigger the change handler. getValues builds at most one Value through setValueFromText,
 * which subclasses override to store other kinds of value.
 */
package com.google.apps.dots.android.app.activity.fields;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Form.Field;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Builder;
import com.google.protos.dots.DotsShared.Item.Value.Text;

import java.util.List;

/**
 * Basic text editor.
 */
public class SingleTextEditor extends EditText implements FieldEditor {

  private ChangeHandler changeHandler;
  /**
   * Taken from the Field at construction and returned by getType().
   */
  private final Item.Type type;

  public SingleTextEditor(Context context, Field field, String initialText,
      final AndroidUtil androidUtil) {
    super(context, null, R.attr.betterEditText);
    type = field.getType();
    if (type.equals(Item.Type.URL)) {
      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }
    // Null or empty initial text leaves the field empty.
    if (!Strings.isNullOrEmpty(initialText)) {
      setText(initialText);
    }
    if (field.getAllowMultilineText()) {
      setSingleLine(false);
      setGravity(Gravity.TOP);
      // setLines and setMaxLines together fix the box at exactly 10 lines, with text starting at
      // the top.
      setLines(10);
      setMaxLines(10);
    } else {
      setSingleLine(true);
    }
    setImeOptions(EditorInfo.IME_ACTION_NEXT);
    setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        changed();
        return false;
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

  @Override
  public boolean hasValue() {
    String editorValue = getText().toString();
    return !Strings.isNullOrEmpty(editorValue);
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
    // Empty text yields an empty list rather than a value holding an empty string.
    if (hasValue()) {
      Value value = setValueFromText(Value.newBuilder(), getText().toString()).build();
      values.add(value);
    }
    return values;
  }

  /**
   * Hook for subclasses. This version stores the raw text in the Text part of the value.
   */
  protected Builder setValueFromText(Builder valueBuilder, String text) {
    return valueBuilder.setText(Text.newBuilder().setValue(text));
  }

  @Override
  public Item.Type getType() {
    return type;
  }
}
