/*
 * Builds the app's settings dialogs and screen launches as static helpers that activities call.
 * Most dialogs inflate a layout and preselect their controls from the key-value store returned by
 * App.getmKV. On confirm they post a Message to the caller's Handler, write the values back to
 * that store, or do both. Seek-bar dialogs map progress 0 to a minimum constant and add that
 * offset back on OK, so each bar's max is the width of its range. The start methods only build
 * Intents with extras and launch activities. These helpers touch views, so they must run on the UI
 * thread.
 */
package com.eltaria.vapor.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.ui.HistoryChartActivity;
import com.eltaria.vapor.ui.MainActivity;
import com.eltaria.vapor.ui.ScanActivity;
import com.eltaria.vapor.ui.SchedulerActivity;
import com.eltaria.vapor.ui.SettingActivity;
import com.eltaria.vapor.ui.VaporPowerSettingActivity;
import com.eltaria.vapor.ui.VaporTempSettingActivity;
import com.eltaria.vapor.ui.VersionActivity;
import com.eltaria.vapor.widget.CustomDialog;
import com.eltaria.vapor.widget.SeekView;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class UIHelper {
  private static final String TAG = UIHelper.class.getCanonicalName();

  public static void showDisconnDialog(Activity ctx, Handler mHandler) {

  }

  /**
   * Offers one radio button per model type, each tagged with its type number as a string, and the
   * button matching the stored model type starts checked. Tapping a button opens the power screen
   * for the common model and the temperature screen for every other type, then closes the dialog,
   * so there is no OK button.
   */
  public static void showModePickDialog(final Activity ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_radio_group, null);
    final CustomDialog dialog = new CustomDialog.Builder(ctx)
        .setTitle(R.string.vapor_mode).setContentView(view).create();
    int modelType = App.getmKV(ctx).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON);
    RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio);
    for (int i = 0; i < rg.getChildCount(); i++) {
      RadioButton rb = (RadioButton) rg.getChildAt(i);
      // The tag must be a decimal string, or parseInt throws while the dialog is being built; the
      // value is captured as final so each listener keeps its own button's type.
      final int type = Integer.parseInt((String) rb.getTag());
      if (type == modelType) {
        rb.setChecked(true);
      }
      rb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          L.d(TAG, "tag " + v.getTag());
          if (type == Constants.MODEL_TYPE_COMMON) {
            startVaporPowerSetting(ctx, type);
          } else {
            startVaporTempSetting(ctx, type);
          }
          dialog.dismiss();
        }
      });
    }
    dialog.show();
  }

  /**
   * The typed number is capped at 1000 and posted as obj, a boxed Integer, with what SET_PUFF; for
   * example "2500" posts 1000 and "250" posts 250. Empty input leaves the dialog open.
   */
  public static void showTodayPuffDialog(final Activity ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_today_puff, null);
    final EditText txt = (EditText) view.findViewById(R.id.puff);
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.today_puff).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (!TextUtils.isEmpty(txt.getText().toString())) {
              int max;
              try {
                max = Integer.parseInt(txt.getText().toString());
              } catch (NumberFormatException e) {
                // Only digits can be typed, so this is a number beyond int range.
                max = 1000;
              }
              if (max > 1000) {
                max = 1000;
              }
              mHandler.obtainMessage(Constants.SET_PUFF, max).sendToTarget();
              dialog.dismiss();
            }
          }


        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Both fields go out as arg1 and arg2 under the same SET_PUFF code that the single-day dialog
   * sends with obj, and no 1000 cap applies here. An empty daily max leaves the dialog open; a max
   * of "300" with an empty increase posts arg1 300 and arg2 0.
   */
  public static void showBatchPuffDialog(final Activity ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_batch_puff, null);
    final EditText dailyMaxPuff = (EditText) view.findViewById(R.id.dailyMaxPuff);
    final EditText increasePuff = (EditText) view.findViewById(R.id.increasePuff);
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.today_puff).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (!TextUtils.isEmpty(dailyMaxPuff.getText().toString())) {
              int max;
              int increase;
              try {
                max = Integer.parseInt(dailyMaxPuff.getText().toString());
                // An empty increase gives every day the daily max.
                increase = TextUtils.isEmpty(increasePuff.getText().toString()) ? 0
                    : Integer.parseInt(increasePuff.getText().toString());
              } catch (NumberFormatException e) {
                // A lone sign, or a number beyond int range, keeps the dialog open.
                return;
              }
              mHandler.obtainMessage(Constants.SET_PUFF, max, increase).sendToTarget();
              dialog.dismiss();
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Finishing the caller when it is an Activity removes it from the back stack, so Back from the
   * scan screen does not return to it.
   */
  public static void startScan(Context ctx) {
    Intent i = new Intent(ctx, ScanActivity.class);
    ctx.startActivity(i);
    if (ctx instanceof Activity) {
      ((Activity) ctx).finish();
    }
  }

  /**
   * The type extra tells the target screen which model it configures; the mode dialog passes the
   * tag value of the tapped button.
   */
  public static void startVaporPowerSetting(Activity ctx, int type) {
    Intent i = new Intent(ctx, VaporPowerSettingActivity.class);
    i.putExtra(Constants.VAPOR_TYPE, type);
    ctx.startActivity(i);
  }

  public static void startVaporTempSetting(Activity ctx, int type) {
    Intent i = new Intent(ctx, VaporTempSettingActivity.class);
    i.putExtra(Constants.VAPOR_TYPE, type);
    ctx.startActivity(i);
  }

  public static void startSchedulerActivity(Activity ctx) {
    Intent i = new Intent(ctx, SchedulerActivity.class);
    ctx.startActivity(i);
  }

  public static void startSettingActivity(Activity ctx) {
    Intent i = new Intent(ctx, SettingActivity.class);
    ctx.startActivity(i);
  }

  public static void startHistoryChartActivity(Activity ctx) {
    Intent i = new Intent(ctx, HistoryChartActivity.class);
    ctx.startActivity(i);
  }

  /**
   * The name is limited by its UTF-8 byte count, not by its character count: 12 ASCII letters
   * pass, but five three-byte characters (15 bytes) are rejected with a toast and the dialog stays
   * open. An empty name also keeps the dialog open. An accepted name is posted as obj with what
   * R.id.setName, and nothing is stored here.
   */
  public static void showSetDeviceName(final Activity ctx, final Handler mHandler) {
    final EditText name = new EditText(ctx);

    name.setText(App.getmKV(ctx).getString(Constants.SP_DEVICE_NAME, "vapor"));

    CustomDialog dialog = new CustomDialog.Builder(ctx)
        .setTitle(R.string.st_device_name).setContentView(name).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String nameS = name.getText().toString();
            if (!TextUtils.isEmpty(nameS)) {
              try {
                if (nameS.getBytes("utf-8").length > 12) {
                  T.showShort(ctx, "too long");
                  return;
                }
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }
              mHandler.obtainMessage(R.id.setName, name.getText().toString()).sendToTarget();
              dialog.dismiss();
            }
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Picking a unit posts it at once as a boxed Integer under R.id.setUnit and closes the dialog.
   * The stored value is only read to preselect a button, with RECORD_TYPE_F as the default.
   */
  public static void showSetUnit(Activity ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_set_unit, null);
    final CustomDialog dialog = new CustomDialog.Builder(ctx)
        .setTitle(R.string.st_temp_unit).setContentView(view).create();
    int unit = App.getmKV(ctx).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F);
    RadioGroup rg = (RadioGroup) view.findViewById(R.id.radio);
    for (int i = 0; i < rg.getChildCount(); i++) {
      RadioButton rb = (RadioButton) rg.getChildAt(i);
      int type = Integer.parseInt((String) rb.getTag());
      if (type == unit) {
        rb.setChecked(true);
      }
      rb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          L.d(TAG, "tag " + v.getTag());
          // The clicked view's tag is parsed again here because the loop variable of the same name
          // is not final and cannot be captured.
          int type = Integer.parseInt((String) v.getTag());
          mHandler.obtainMessage(R.id.setUnit, type).sendToTarget();
          dialog.dismiss();
        }
      });
    }
    dialog.show();
  }

  /**
   * The bar runs from 0 to MAX_ALERT_PERCENT − MIN_ALERT_PERCENT, so progress p means p +
   * MIN_ALERT_PERCENT percent, both in the label and in the value posted under R.id.batAlert.
   */
  public static void showSetBatAlert(Activity ctx, final Handler mHandler) {

    View view = LayoutInflater.from(ctx).inflate(R.layout.view_seekbar, null);
    ((TextView) view.findViewById(R.id.sTitle)).setText(R.string.st_bat_alert);
    final TextView per = (TextView) view.findViewById(R.id.powerData);
    final SeekBar sk = (SeekBar) view.findViewById(R.id.powerSeek);
    sk.setMax(Constants.MAX_ALERT_PERCENT - Constants.MIN_ALERT_PERCENT);
    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        per.setText(i + Constants.MIN_ALERT_PERCENT + "%");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    int progress = App.getmKV(ctx).getInt(Constants.SP_ALERT_PERCENT, Constants.MIN_ALERT_PERCENT);
    // set a different value first so onProgressChanged always fires
    sk.setProgress(progress - Constants.MIN_ALERT_PERCENT + 10);
    // With nothing stored, progress equals MIN_ALERT_PERCENT: the first call moves the bar to 10
    // and this one moves it back to 0, and the label ends on the minimum percent. setProgress
    // clamps to the max, so a stored maximum still shows correctly, because the first call already
    // moved the bar off 0.
    sk.setProgress(progress - Constants.MIN_ALERT_PERCENT);
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.st_bat_alert).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mHandler.obtainMessage(R.id.batAlert, sk.getProgress() + Constants.MIN_ALERT_PERCENT).sendToTarget();
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Screen settings are saved straight into the key-value store on OK and then applied through
   * MainActivity.setScreen(); no message goes to mHandler. Brightness defaults to 100 and both
   * timers to 5 when nothing is stored.
   */
  public static void showSetScreen(final Context ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_screen_setting, null);
    final SeekView setBrightness = (SeekView) view.findViewById(R.id.setBrightness);

    final SeekView setDarkTime = (SeekView) view.findViewById(R.id.setDarkTime);
    final SeekView setOffTime = (SeekView) view.findViewById(R.id.setOffTime);
    // keep the off time never shorter than the dark time
    setDarkTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (setOffTime.getCurrent() < setDarkTime.getCurrent()) {
          setOffTime.setCurrent(setDarkTime.getCurrent());
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    setOffTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // This is the mirror of the dark-time listener: moving the off time below the dark time
        // pulls the dark time down with it, so dragging either slider carries the other along.
        if (setOffTime.getCurrent() < setDarkTime.getCurrent()) {
          setDarkTime.setCurrent(setOffTime.getCurrent());
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // These values are set after both listeners are attached, so any progress change the SeekViews
    // report while loading also passes through the dark/off coupling.
    setBrightness.setCurrent(App.getmKV(ctx).getInt(Constants.SP_BRIGHTNESS, 100));
    setDarkTime.setCurrent(App.getmKV(ctx).getInt(Constants.SP_SCREEN_DARK_TIME, 5));
    setOffTime.setCurrent(App.getmKV(ctx).getInt(Constants.SP_SCREEN_OFF_TIME, 5));

    final TextView colorTxt = (TextView) view.findViewById(R.id.colorTxt);
    final RadioGroup bg = (RadioGroup) view.findViewById(R.id.bg);
    final RadioGroup font = (RadioGroup) view.findViewById(R.id.font);
    font.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The "checked" text stays only when the checked button's tag is outside 1 to 5; tags 1 to
        // 5 replace it with the matching font name.
        colorTxt.setText("checked " + i);
        int tag = Integer.parseInt("" + radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag());
        switch (tag) {
          case 1:
            colorTxt.setText(R.string.font1);
            break;
          case 2:
            colorTxt.setText(R.string.font2);
            break;
          case 3:
            colorTxt.setText(R.string.font3);
            break;
          case 4:
            colorTxt.setText(R.string.font4);
            break;
          case 5:
            colorTxt.setText(R.string.font5);
            break;
        }
      }
    });
    // Buttons are preselected by tag: the stored number, defaulting to 1, is turned into a string
    // and looked up with findViewWithTag, so each button's tag must be exactly that decimal
    // string. The font listener is attached first, so this check also fills colorTxt.
    bg.check(bg.findViewWithTag("" + App.getmKV(ctx).getInt(Constants.SP_BG, 1)).getId());
    font.check(font.findViewWithTag("" + App.getmKV(ctx).getInt(Constants.SP_FONT, 1)).getId());
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.st_screen).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Tags are parsed back to ints from the checked buttons, and all five values go into
            // one commit before setScreen runs.
            App.getmKV(ctx).put(Constants.SP_BRIGHTNESS, setBrightness.getCurrent())
                .put(Constants.SP_SCREEN_DARK_TIME, setDarkTime.getCurrent())
                .put(Constants.SP_SCREEN_OFF_TIME, setOffTime.getCurrent())
                .put(Constants.SP_BG, Integer.parseInt("" + bg.findViewById(bg.getCheckedRadioButtonId()).getTag()))
                .put(Constants.SP_FONT, Integer.parseInt("" + font.findViewById(font.getCheckedRadioButtonId()).getTag()))
                .commit();
            MainActivity.setScreen();
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Uses the same seek-bar layout and offset scheme as the battery alert, in minutes: progress p
   * stands for p + MIN_TIMEOUT, and that sum is posted under R.id.setTimeOut.
   */
  public static void showSetTimeOut(Activity ctx, final Handler mHandler) {

    View view = LayoutInflater.from(ctx).inflate(R.layout.view_seekbar, null);
    ((TextView) view.findViewById(R.id.sTitle)).setText(R.string.st_timeout);
    final TextView per = (TextView) view.findViewById(R.id.powerData);
    final SeekBar sk = (SeekBar) view.findViewById(R.id.powerSeek);
    sk.setMax(Constants.MAX_TIMEOUT - Constants.MIN_TIMEOUT);
    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        per.setText(i + Constants.MIN_TIMEOUT + "min");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    int progress = App.getmKV(ctx).getInt(Constants.SP_TIMEOUT, Constants.MIN_TIMEOUT);
    sk.setProgress(progress - Constants.MIN_TIMEOUT + 10);
    sk.setProgress(progress - Constants.MIN_TIMEOUT);
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.st_timeout).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mHandler.obtainMessage(R.id.setTimeOut, sk.getProgress() + Constants.MIN_TIMEOUT).sendToTarget();
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * The limit key follows the model type: NI_200, SS and COMMON each have their own key, and any
   * other type uses the TI key. COMMON models get MAX_POWER as their ceiling and all others 70;
   * MIN_POWER is subtracted to give the bar length, so progress p means p + MIN_POWER watts.
   */
  public static void showPowerSetDiag(final Activity ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_seekbar, null);
    ((TextView) view.findViewById(R.id.sTitle)).setText(R.string.quick_power);
    final TextView per = (TextView) view.findViewById(R.id.powerData);
    final SeekBar sk = (SeekBar) view.findViewById(R.id.powerSeek);
    int pType = App.getmKV(ctx).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON);
    // pick the power-limit key for the model
    String tPowerStr = Constants.SP_TI_POWER_LIMIT;
    if (pType == Constants.MODEL_TYPE_NI_200) {
      tPowerStr = Constants.SP_NI_POWER_LIMIT;
    } else if (pType == Constants.MODEL_TYPE_SS) {
      tPowerStr = Constants.SP_SS_POWER_LIMIT;
    } else if (pType == Constants.MODEL_TYPE_COMMON) {
      tPowerStr = Constants.SP_POWER_LIMIT;
    }
    final int cur = App.getmKV(ctx).getInt(tPowerStr, Constants.MIN_POWER);

    int maxValue;
    if (pType == Constants.MODEL_TYPE_COMMON) {
      maxValue = Constants.MAX_POWER;
    } else {
      maxValue = 70;
    }
    maxValue -= Constants.MIN_POWER;

    sk.setMax(maxValue);

    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        int val = i + Constants.MIN_POWER;
        // The watt value is kept in the label's tag as a boxed Integer, and the OK handler reads
        // it from there rather than from the bar. The two setProgress calls below must therefore
        // fire the listener before OK can be pressed.
        per.setTag(val);
        per.setText(val + "W");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    sk.setProgress(cur - Constants.MIN_POWER + 10);
    sk.setProgress(cur - Constants.MIN_POWER);

    final String tPowerStrFinal = tPowerStr;
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.quick_power).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Stores the chosen watts both as the quick-power value and as the model's own limit,
            // then posts the same boxed Integer as obj under R.id.powerSet.
            App.getmKV(ctx).put(Constants.SP_QUICK_POWER, per.getTag()).put(tPowerStrFinal, per.getTag()).commit();

            mHandler.obtainMessage(R.id.powerSet, per.getTag()).sendToTarget();
            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * DatePicker months count from 0 like Calendar.MONTH, so no adjustment is needed. Seconds and
   * milliseconds keep their values from the moment OK is pressed. The result is local time in
   * epoch milliseconds, posted as a boxed Long under R.id.setTime. The dialog has no cancel
   * button.
   */
  public static void showSetTime(Context ctx, final Handler mHandler) {
    View view = LayoutInflater.from(ctx).inflate(R.layout.view_settime, null);
    final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
    datePicker.setCalendarViewShown(false);
    final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
    timePicker.setIs24HourView(true);
    CustomDialog dialog = new CustomDialog.Builder(ctx)
        .setTitle(R.string.st_settime).setContentView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int i) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, datePicker.getYear());
            cal.set(Calendar.MONTH, datePicker.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            mHandler.obtainMessage(R.id.setTime, cal.getTimeInMillis()).sendToTarget();
            dialog.dismiss();
          }
        }).create();
    dialog.show();
  }

  /**
   * Returns without showing anything when the stored model is COMMON. Otherwise the bar spans
   * MIN_TEMP_CENTIGRADE to MAX_TEMP_CENTIGRADE, and the limit key is chosen as in the power
   * dialog, with TI as the fallback.
   */
  public static void showtempSetDiag(final Context ctx, final Handler mHandler) {

    View view = LayoutInflater.from(ctx).inflate(R.layout.view_seekbar, null);
    ((TextView) view.findViewById(R.id.sTitle)).setText(R.string.quick_temp);
    final TextView per = (TextView) view.findViewById(R.id.powerData);
    final SeekBar sk = (SeekBar) view.findViewById(R.id.powerSeek);
    int tempType = App.getmKV(ctx).getInt(Constants.SP_TEMP_UNIT, Constants.RECORD_TYPE_F);

    // vapor is the model type sent as arg2 on OK.
    final int vapor = App.getmKV(ctx).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_NI_200);
    int pType = App.getmKV(ctx).getInt(Constants.SP_MODEL_TYPE, Constants.MODEL_TYPE_COMMON);

    if (pType == Constants.MODEL_TYPE_COMMON) {
      return;
    }

    String tTempStr = Constants.SP_TI_TEMP_LIMIT;
    if (pType == Constants.MODEL_TYPE_NI_200) {
      tTempStr = Constants.SP_NI_TEMP_LIMIT;
    } else if (pType == Constants.MODEL_TYPE_SS) {
      tTempStr = Constants.SP_SS_TEMP_LIMIT;
    }
    int cur = App.getmKV(ctx).getInt(tTempStr, Constants.MIN_TEMP_CENTIGRADE);
    sk.setMax(Constants.MAX_TEMP_CENTIGRADE - Constants.MIN_TEMP_CENTIGRADE);
    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        // The bar and the stored limit are in Celsius. When the unit is RECORD_TYPE_F the value is
        // converted with App.cent2F before display, and the converted number is what goes into the
        // tag and so into the message.
        int val = i + Constants.MIN_TEMP_CENTIGRADE;
        // unit 0 shows Fahrenheit
        if (tempType == Constants.RECORD_TYPE_F) {
          val = App.cent2F(val);
        }


        per.setText("" + val + (tempType == Constants.RECORD_TYPE_F ? "F" : "\u2103"));
        per.setTag(val);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    cur -= Constants.MIN_TEMP_CENTIGRADE;
    CustomDialog dialog = new CustomDialog.Builder(ctx).setTitle(R.string.quick_temp).setContentView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // arg1 is the displayed temperature in the chosen unit, unboxed from the tag, and arg2
            // is the model type.
            mHandler.obtainMessage(R.id.tempSet, (Integer) per.getTag(), vapor).sendToTarget();

            dialog.dismiss();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
    dialog.show();
    // These calls run after show(). setProgress clamps to the bar's max, so cur + 3000 lands at
    // the top of the range and the next call moves the bar to cur, firing the listener at least
    // once. With the limit at MIN_TEMP_CENTIGRADE, cur is 0: the bar goes to max, then to 0, and
    // the label shows the minimum, converted when the unit is Fahrenheit.
    sk.setProgress(cur + 3000);
    sk.setProgress(cur);
  }

  /**
   * The device's name and address are passed as extras; device must be non-null because both
   * getters are called on it.
   */
  public static void startMain(Context ctx, BluetoothDevice device) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.putExtra(Constants.EXTRAS_DEVICE_NAME, device.getName());
    i.putExtra(Constants.EXTRAS_DEVICE_ADDRESS, device.getAddress());
    ctx.startActivity(i);
  }

  /**
   * A null or already hidden dialog is ignored, and any exception thrown by dismiss is printed
   * instead of rethrown, so teardown code can call this without guarding.
   */
  public static void dismissDialog(ProgressDialog progress) {
    try {
      if (progress != null && progress.isShowing()) {
        progress.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void showVersion(Context ctx) {
    ctx.startActivity(new Intent(ctx, VersionActivity.class));
  }
}
