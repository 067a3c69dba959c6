package com.google.apps.dots.android.app.activity.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Abstract base class for "simple" fieldEditor that are (mostly) rendered as a single button, a
 * progressBar, and a preview view. Provides convenience methods to minimize clutter in subclasses
 * regarding state management and bi-directional communication with containers.
 */
public abstract class AbstractSingleButtonFieldEditor extends LinearLayout implements FieldEditor {

  /**
   * Handle for asynchronous requests that can be cancelled.
   */
  public static class CancellableState {
    /**
     * One-way flag. Once canceled it stays canceled, so each request needs a new instance.
     */
    private boolean canceled = false;

    public void cancel() {
      canceled = true;
    }

    public boolean isCanceled() {
      return canceled;
    }
  }

  /**
   * Each state shows exactly one set of controls. All others are hidden in switchState.
   */
  private enum State {
    EMPTY,      // Choose button only.
    IN_PROGRESS, // Progress bar and cancel button.
    FILLED    // Remove button and preview.
  }

  protected DotsActivity activity;
  private final DotsShared.Item.Type type;
  protected final List<DotsShared.Item.Value> values;
  protected Button chooseButton;
  protected View preview;
  protected Button removeButton;
  protected ProgressBar progressBar;
  protected Button cancelButton;
  private State state;
  /**
   * Starts true so a new editor shows EMPTY or FILLED rather than a progress bar.
   */
  private boolean ready = true;
  protected ChangeHandler changeHandler;

  // The number of incremental updates to the progress bar
  private static final int PROGRESS_BAR_RESOLUTION = 1000;

  /**
   * @param activity the rendering context
   * @param type type of the field representation
   * @param fromValues initial values. This class creates a shallow copy.
   */
  public AbstractSingleButtonFieldEditor(DotsActivity activity, DotsShared.Item.Type type,
      List<DotsShared.Item.Value> fromValues) {
    super(activity);
    this.activity = activity;
    this.type = type;
    // A null list becomes an empty one. Either way the list belongs to this editor, so clearing or
    // adding never touches the caller's list.
    if (fromValues != null) {
      this.values = Lists.newArrayList(fromValues);
    } else {
      this.values = Lists.newArrayList();
    }
    // Runs before subclass field initialisers. A field assigned in dotsDepend must have no
    // initialiser, or the initialiser overwrites it afterwards.
    dotsDepend();

    LayoutInflater.from(activity).inflate(R.layout.simple_content_field_editor, this);
    setOrientation(VERTICAL);
    chooseButton = (Button) findViewById(R.id.chooseButton);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    cancelButton = (Button) findViewById(R.id.cancelButton);
    removeButton = (Button) findViewById(R.id.removeButton);
    chooseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onChoose();
      }
    });
    // Progress is scaled to 0..1000, so a fraction of 0.25 shows as 250.
    progressBar.setMax(PROGRESS_BAR_RESOLUTION);

    removeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Values are cleared only after the user confirms. "No" leaves everything unchanged.
        new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(activity.getString(R.string.remove_item_title))
            .setMessage(activity.getString(R.string.remove_item_msg))
            .setPositiveButton(activity
                .getString(android.R.string.yes), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                clearValue();
              }
            })
            .setNegativeButton(activity.getString(android.R.string.no), null)
            .show();
      }
    });
  }

  @Override
  public final boolean hasValue() {
    return !values.isEmpty();
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public final DotsShared.Item.Type getType() {
    return type;
  }

  @Override
  public final List<DotsShared.Item.Value> getValues() {
    // Returns the live list, not a copy. Subclasses replace its contents in place.
    return values;
  }

  private void clearValue() {
    // Refreshes before notifying, so the handler sees the editor already in EMPTY.
    values.clear();
    refresh();
    changed();
  }

  /**
   * Update the visibility of internal components according to internal state.
   */
  public void refresh() {
    // Not ready takes precedence over having a value.
    if (!isReady()) {
      switchState(State.IN_PROGRESS);
    } else if (!hasValue()) {
      switchState(State.EMPTY);
    } else {
      switchState(State.FILLED);
    }
  }

  private void switchState(State newState) {
    // Nothing happens when the state is unchanged. A FILLED editor whose value changes keeps its
    // old preview until it leaves FILLED.
    if (state != newState) {
      state = newState;
      chooseButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
      removeButton.setVisibility(View.GONE);
      if (preview != null) {
        removeView(preview);
      }

      switch (state) {
        case EMPTY:
          chooseButton.setVisibility(View.VISIBLE);
          break;
        case FILLED:
          removeButton.setVisibility(View.VISIBLE);
          preview = generatePreview();
          if (preview != null) {
            addView(preview, 3);
          }
          break;
        case IN_PROGRESS:
          progressBar.setVisibility(View.VISIBLE);
          cancelButton.setVisibility(View.VISIBLE);
          break;
      }
    }
  }

  /**
   * Update the progress bar.
   * @param fraction percent complete (0.0 -> 1.0).
   */
  protected void setProgress(float fraction) {
    // 0.5 becomes 500. Fractions outside 0..1 are passed through unclamped.
    int progress = (int) (fraction * PROGRESS_BAR_RESOLUTION);
    progressBar.setIndeterminate(false);
    progressBar.setProgress(progress);
    switchState(State.IN_PROGRESS);
  }

  /**
   * Set progress bar to unknown state. This defaults to an ever changing animation.
   */
  protected void setUnknownProgress() {
    progressBar.setIndeterminate(true);
    switchState(State.IN_PROGRESS);
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  protected void ready() {
    // The flag must be set first, because changed() notifies only while ready.
    ready = true;
    changed();
    refresh();
  }

  protected void notReady() {
    // Does not notify the change handler. Notifications resume on ready().
    ready = false;
    refresh();
  }

  @Override
  public View getView() {
    return this;
  }

  protected void changed() {
    if (ready && changeHandler != null) {
      changeHandler.changed();
    }
  }

  @Override
  public void setChangeHandler(ChangeHandler changeHandler) {
    this.changeHandler = changeHandler;
  }

  /**
   * Called when the choose button is clicked.
   */
  protected abstract void onChoose();
  /**
   * Generates preview View that is embedded in layout.
   */
  protected abstract View generatePreview();
  protected abstract void dotsDepend();
}
