package com.google.apps.dots.android.app.activity.fields;

import android.view.View;

import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Interface for views that edit the values of a field.
 */
public interface FieldEditor {

  /**
   * Interface for components that need to be notified that their containing
   * {@link FieldEditor} has modified it's state.
   */
  public interface ChangeHandler {
    /**
     * Called after the editor's values change. AbstractSingleButtonFieldEditor calls it only while
     * ready, so there is no call while a choice or upload is still pending.
     */
    void changed();
  }

  /**
   * @return The {@link DotsShared.Item.Type} of the representation.
   */
  public DotsShared.Item.Type getType();

  /**
   * @return the set of values that the field editor represents. This might
   *         contain new or existing (persisted) values.
   */
  public List<DotsShared.Item.Value> getValues();

  /** @return is the client prepared to give us data. */
  public boolean isReady();

  /** @return is our data valid? */
  public boolean isValid();

  /** @return do we have data? */
  public boolean hasValue();

  /**
   * Sets an interface for the caller to be notified on modifications to the field editor.
   */
  public void setChangeHandler(ChangeHandler changeHandler);
  /**
   * @return A {@link View} representing the field.
   */
  View getView();
}
