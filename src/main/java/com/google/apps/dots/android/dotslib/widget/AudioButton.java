/*
 * FrameLayout that shows and animates an audio indicator according to status broadcasts from the
 * audio player service. The receiver is registered on attach and unregistered on detach, so
 * updates arrive only while the view is in a window. Each update maps the status to visibility and
 * to either animated or static meter backgrounds. Visibility drives the enabled state through the
 * setVisibility override.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;

/**
 * An audio button that reflects the current audio status.
 *
 * While audio is playing, we use an animated button, otherwise, we use a static button.
 */
public class AudioButton extends FrameLayout {

  private final AudioReceiver audioReceiver;
  private final View rootView;

  public AudioButton(Context context) {
    this(context, null, 0);
  }

  public AudioButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // With attachToRoot true, inflate returns this view, so rootView is the button itself.
    rootView = layoutInflater.inflate(R.layout.audio_button, this, true);
    rootView.setEnabled(false);
    // Goes through the override below, so the button starts hidden and disabled until a status
    // arrives.
    rootView.setVisibility(INVISIBLE);
    setId(R.id.audio_button);

    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle extras) {
        evaluateAudioState(extras);
      }
    };
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    audioReceiver.unregister(getContext());
  }

  private void evaluateAudioState(Bundle extras) {
    // A status not listed below, including a missing key, hides the button.
    int status = extras.getInt(AudioPlayerService.EXTRA_STATUS, AudioPlayerService.STATUS_EMPTY);
    switch (status) {
      case AudioPlayerService.STATUS_PLAYING:
        setVisibility(VISIBLE);
        enableAudioAnimation(true);
        break;
      case AudioPlayerService.STATUS_UNPREPARED:
      case AudioPlayerService.STATUS_PREPARED:
      case AudioPlayerService.STATUS_PAUSED:
        setVisibility(VISIBLE);
        enableAudioAnimation(false);
        break;
      default:
        setVisibility(INVISIBLE);
        enableAudioAnimation(false);
    }
  }

  private void enableAudioAnimation(boolean enable) {

    // The meters are looked up on every call rather than cached.
    ImageView audioMeter1 = (ImageView) rootView.findViewById(R.id.audio_meter_1);
    ImageView audioMeter2 = (ImageView) rootView.findViewById(R.id.audio_meter_2);
    ImageView audioMeter3 = (ImageView) rootView.findViewById(R.id.audio_meter_3);

    if (enable) {
      // Animations must be set as backgrounds and then started; the casts require these resources
      // to be AnimationDrawables.
      audioMeter1.setBackgroundResource(R.drawable.audio_meter_animation_1);
      audioMeter2.setBackgroundResource(R.drawable.audio_meter_animation_2);
      audioMeter3.setBackgroundResource(R.drawable.audio_meter_animation_3);

      ((AnimationDrawable) audioMeter1.getBackground()).start();
      ((AnimationDrawable) audioMeter2.getBackground()).start();
      ((AnimationDrawable) audioMeter3.getBackground()).start();
    } else {
      // Replacing the backgrounds with static images stops showing the animation.
      audioMeter1.setBackgroundResource(R.drawable.indicator_playing_peak_meter_3_inactive);
      audioMeter2.setBackgroundResource(R.drawable.indicator_playing_peak_meter_6_inactive);
      audioMeter3.setBackgroundResource(R.drawable.indicator_playing_peak_meter_4_inactive);
    }
  }

  /**
   * The button is enabled when it is visible, and disabled otherwise.
   */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Any non-VISIBLE value, GONE as well as INVISIBLE, disables the button.
    if (visibility == View.VISIBLE) {
      setEnabled(true);
    } else {
      setEnabled(false);
    }
  }
}
