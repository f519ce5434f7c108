/*
 * Lets the user switch and tune the equalizer, bass boost and virtualizer held by MainService.
 * onStart starts the service, as a foreground service from Android O, and binds to it. Once
 * connected, showServiceValues builds one labelled seek bar per band and fills every control from
 * the service. Only after that does it attach listeners, which write changes the user makes back
 * to the service while bound is true. onStop saves the service's preferences and unbinds. service
 * stays null until the first connection, so the show methods must only run after it.
 */
package renvania.musicplayer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityEqualizer extends ThemedActivity {

    MainService service;
    Intent serviceIntent;
    /**
     * Guards every write to service from the listeners; it is set on connect and cleared on stop
     * or disconnect.
     */
    boolean bound = false;

    CheckBox eqEnabled;
    CheckBox bassBoostEnabled;
    CheckBox virtualizerEnabled;
    SeekBar bassBoostStrength;
    SeekBar virtualizerStrength;
    Button presetButton;
    TextView noEqText;
    LinearLayout bandsLayout;
    /**
     * Starts empty so showBandLevels does nothing until bars are built for the connected service.
     */
    SeekBar[] bandBars = new SeekBar[0];
    /**
     * Lowest band level reported by the service; a bar's progress is level minus this, because
     * SeekBar progress starts at 0.
     */
    short minLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        eqEnabled = (CheckBox) findViewById(R.id.eq_enabled);
        bassBoostEnabled = (CheckBox) findViewById(R.id.bass_boost_enabled);
        virtualizerEnabled = (CheckBox) findViewById(R.id.virtualizer_enabled);
        bassBoostStrength = (SeekBar) findViewById(R.id.bass_boost_strength);
        virtualizerStrength = (SeekBar) findViewById(R.id.virtualizer_strength);
        presetButton = (Button) findViewById(R.id.preset_button);
        noEqText = (TextView) findViewById(R.id.no_eq_text);
        bandsLayout = (LinearLayout) findViewById(R.id.bands);
    }

    public void backClicked(View view) {
        finish();
    }

    // fills the views with MainService's values, then listens for changes
    public void showServiceValues() {
        // Listeners are removed first so the setChecked calls below fill the boxes without sending
        // the same values straight back to the service.
        eqEnabled.setOnCheckedChangeListener(null);
        bassBoostEnabled.setOnCheckedChangeListener(null);
        virtualizerEnabled.setOnCheckedChangeListener(null);

        eqEnabled.setChecked(service.isEqEnabled());
        bassBoostEnabled.setChecked(service.isBassBoostEnabled());
        virtualizerEnabled.setChecked(service.isVirtualizerEnabled());
        // The strength bars keep any earlier listener, but StrengthListener ignores changes that
        // are not from the user, so these calls write nothing back.
        bassBoostStrength.setProgress(service.getBassBoostStrength());
        virtualizerStrength.setProgress(service.getVirtualizerStrength());

        int bandCount = service.getBandCount();
        short[] range = service.getBandLevelRange();
        // A missing or one-value range is treated as no usable equalizer: the band count becomes
        // 0, so no bars are built, the no-equalizer text shows and the equalizer box is disabled.
        if (range == null || range.length < 2) {
            range = new short[2];
            bandCount = 0;
        }
        minLevel = range[0];
        // Clearing first keeps a second connection from adding a second set of labels and bars.
        bandsLayout.removeAllViews();
        bandBars = new SeekBar[bandCount];
        for (int i = 0; i < bandCount; i++) {
            TextView label = new TextView(this);
            label.setText(formatFrequency(service.getBandCenterFreq(i)));
            bandsLayout.addView(label);

            // Copied to a final local so each bar's listener writes only its own band.
            final short band = (short) i;
            SeekBar bar = new SeekBar(this);
            // Example: a range of -1500 to 1500 gives a max of 3000, and a progress of 1500 is
            // sent to the service as level 0.
            bar.setMax(range[1] - range[0]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && bound) {
                        service.setBandLevel(band, (short) (progress + minLevel));
                        // A manual band change can move the service off its preset, so the button
                        // text is read again from the service.
                        showPresetName();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandsLayout.addView(bar);
            bandBars[i] = bar;
        }
        showBandLevels();
        noEqText.setVisibility(bandCount == 0 ? View.VISIBLE : View.GONE);
        eqEnabled.setEnabled(bandCount > 0);
        presetButton.setVisibility(service.getPresetCount() > 0 ? View.VISIBLE : View.GONE);
        showPresetName();

        // Listeners are attached only after every control holds the service's values.
        eqEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bound) service.setEqEnabled(isChecked);
            }
        });
        bassBoostEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bound) service.setBassBoostEnabled(isChecked);
            }
        });
        virtualizerEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bound) service.setVirtualizerEnabled(isChecked);
            }
        });
        bassBoostStrength.setOnSeekBarChangeListener(new StrengthListener(true));
        virtualizerStrength.setOnSeekBarChangeListener(new StrengthListener(false));
    }

    /**
     * Sets each bar from the service's current level minus minLevel; bandBars and minLevel must
     * come from the same showServiceValues run.
     */
    public void showBandLevels() {
        for (int i = 0; i < bandBars.length; i++) {
            bandBars[i].setProgress(service.getBandLevel((short) i) - minLevel);
        }
    }

    /**
     * Any index outside 0 to count-1, such as a negative one, shows the custom preset label
     * instead of a name.
     */
    public void showPresetName() {
        int preset = service.getCurrentPreset();
        if (preset >= 0 && preset < service.getPresetCount()) presetButton.setText(service.getPresetName(preset));
        else presetButton.setText(getString(R.string.custom_preset));
    }

    public void presetButtonClicked(View view) {
        // Returns before bound, when service is still null.
        if (!bound) return;
        String[] names = new String[service.getPresetCount()];
        for (int i = 0; i < names.length; i++) names[i] = service.getPresetName(i);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.presets));
        // The service's current preset is checked in the list; for a single-choice list, an index
        // of -1 leaves no item checked.
        builder.setSingleChoiceItems(names, service.getCurrentPreset(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the preset is applied, the bars and button are read again from the
                // service; these setProgress calls are not from the user, so they write nothing
                // back.
                service.setPreset((short) which);
                showBandLevels();
                showPresetName();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // centre frequencies come in milliHertz
    public static String formatFrequency(int milliHertz) {
        int hertz = milliHertz / 1000;
        // Example: 3600000 mHz is 3600 Hz, shown as 3.6 kHz. For 1050000 mHz (1050 Hz), the
        // remainder 50 is under 100, so it shows as 1 kHz. Tenths are cut off, not rounded.
        if (hertz >= 1000) return (hertz / 1000) + (hertz % 1000 >= 100 ? "." + (hertz % 1000) / 100 : "") + " kHz";
        // Below 1000 Hz the whole hertz count is shown, e.g. 60000 mHz gives 60 Hz.
        return hertz + " Hz";
    }

    /**
     * One class serves both strength bars; bassBoost picks which service setter a change goes to.
     */
    class StrengthListener implements SeekBar.OnSeekBarChangeListener {
        boolean bassBoost;

        StrengthListener(boolean bassBoost) {
            this.bassBoost = bassBoost;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by code, or any change while unbound, is not written to the service.
            if (!fromUser || !bound) return;
            if (bassBoost) service.setBassBoostStrength((short) progress);
            else service.setVirtualizerStrength((short) progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // If starting or binding throws, the exception is dropped and the screen stays unbound
        // with its controls unfilled.
        try {
            serviceIntent = new Intent(this, MainService.class);
            // From Android O the service is started with startForegroundService, which expects the
            // service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // Skips binding when a connection is already live, so two onStart calls without an
            // onStop don't bind twice.
            if (!bound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {

        try {
            if (bound) {
                // Preferences are saved before unbinding, while the service reference is still
                // connected.
                service.savePreferences();
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    /**
     * The binder is cast to MainService.LocalBinder to reach the service object directly.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                // bound is set before the controls are filled, so the listeners they get can write
                // at once.
                bound = true;
                showServiceValues();
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; service keeps its last reference, and the bound checks
            // keep it from being written to.
            bound = false;
        }
    };
}
