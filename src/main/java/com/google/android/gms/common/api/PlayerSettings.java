/*
 * Reads and writes the player's repeat mode and shuffle state through SettingsStore, each stored
 * as its enum constant name. The getters turn the saved name back into a constant with valueOf.
 * When nothing is saved or the saved text is not a constant name, they fall back to RepeatAll and
 * Off.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.dynamic.SettingsStore;

import unnamed.AppConstants;
import unnamed.SettingItem;

// The player's repeat and shuffle settings, kept in the settings store.
public final class PlayerSettings {

	public static final class Store {

		public static AppConstants.RepeatMode getRepeatType() {
			try {
				SettingItem setting = SettingsStore.getSettingInfo(AppConstants.AUDIO_REPEAT_TYPE);
				if (setting != null) {
					// valueOf throws for an unknown or null name, and the catch below turns that
					// into the default.
					return AppConstants.RepeatMode.valueOf(setting.value);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return AppConstants.RepeatMode.RepeatAll;
		}

		public static AppConstants.ToggleState getShuffleType() {
			try {
				SettingItem setting = SettingsStore.getSettingInfo(AppConstants.AUDIO_SHUFFLE_TYPE);
				if (setting != null) {
					return AppConstants.ToggleState.valueOf(setting.value);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return AppConstants.ToggleState.Off;
		}

		public static void SavePlayerRepeatSetting(AppConstants.RepeatMode mode) {
			save(AppConstants.AUDIO_REPEAT_TYPE, mode.name());
		}

		public static void SavePlayerShuffleSetting(AppConstants.ToggleState state) {
			save(AppConstants.AUDIO_SHUFFLE_TYPE, state.name());
		}

		private static void save(String key, String value) {
			SettingItem setting = new SettingItem();
			setting.key = key;
			// Both name and value hold the constant name, but only value is read back by the
			// getters.
			setting.name = value;
			setting.value = value;
			SettingsStore.saveSettingInfo(setting);
		}
	}

}
