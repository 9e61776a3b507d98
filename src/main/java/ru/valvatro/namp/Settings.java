/*
 * Typed wrapper over SharedPreferences for server, FTP, startup and rating options. The
 * constructor writes each of fourteen keys back with its stored value or a default, so after
 * construction those keys exist explicitly in storage. Each setter puts one value on a single
 * shared editor and commits at once; each getter reads directly from preferences with the same
 * default the constructor seeds.
 */
package ru.valvatro.namp;

import android.content.SharedPreferences;

public final class Settings {
	SharedPreferences preferences;
	/**
	 * One editor is created in the constructor and reused by all setters; each commit writes only
	 * the puts made since the previous commit.
	 */
	SharedPreferences.Editor editor;

	/**
	 * These strings are the stored preference names; changing one leaves values saved under the
	 * old name unread.
	 */
	public final String nginxEnabledKey = "nginxEnabled";
	public final String mySqlEnabledKey= "mySQLEnabled";
	public final String phpFastCgiEnabledKey = "phpFastCGIEnabled";
	public final String hideTrayIconKey = "hideTrayIcon";
	public final String autoStartEnabledKey = "enableAutoStart";
	public final String startMinimizedKey = "enableStartMinimized";
	public final String externalIniKey = "externalINI";
	public final String allowRootKey = "allowRoot";
	public final String ftpEnabledKey = "ftpEnabled";
	public final String ftpPortKey = "ftpPort";
	public final String serialKeyKey = "serialKey";
	public final String wifiLockKey = "wifiLock";
	/**
	 * No getter reads this counter here; the constructor seeds 2 when it is absent, and the dialog
	 * listeners set it to 2 or -1.
	 */
	public final String countStartBeforeRateKey = "countStartBeforeRate";
	public final String lastVersionNumberKey = "lastVersionNumber";
	/**
	 * Not seeded by the constructor and with no getter, so this key appears in storage only after
	 * setInstallRequired is called.
	 */
	public final String installRequiredKey = "installRequired";

	public Settings(final SharedPreferences preferences) {
		this.preferences = preferences;
		this.editor = this.preferences.edit();
		// Each line reads the current value, falling back to a default, and puts it back: a stored
		// ftpPort of "21" stays "21", while a missing one becomes "2121".
		this.editor.putBoolean(this.nginxEnabledKey, this.preferences.getBoolean(this.nginxEnabledKey, true));
		this.editor.putBoolean(this.mySqlEnabledKey, this.preferences.getBoolean(this.mySqlEnabledKey, true));
		this.editor.putBoolean(this.phpFastCgiEnabledKey, this.preferences.getBoolean(this.phpFastCgiEnabledKey, true));
		this.editor.putBoolean(this.hideTrayIconKey, this.preferences.getBoolean(this.hideTrayIconKey, false));
		this.editor.putBoolean(this.autoStartEnabledKey, this.preferences.getBoolean(this.autoStartEnabledKey, false));
		this.editor.putBoolean(this.startMinimizedKey, this.preferences.getBoolean(this.startMinimizedKey, false));
		this.editor.putBoolean(this.externalIniKey, this.preferences.getBoolean(this.externalIniKey, false));
		this.editor.putBoolean(this.allowRootKey, this.preferences.getBoolean(this.allowRootKey, false));
		this.editor.putBoolean(this.ftpEnabledKey, this.preferences.getBoolean(this.ftpEnabledKey, true));
		// The port is kept as a String, so getFtpPort returns text that callers must parse
		// themselves.
		this.editor.putString(this.ftpPortKey, this.preferences.getString(this.ftpPortKey, "2121"));
		this.editor.putString(this.serialKeyKey, this.preferences.getString(this.serialKeyKey, ""));
		this.editor.putBoolean(this.wifiLockKey, this.preferences.getBoolean(this.wifiLockKey, false));
		this.editor.putInt(this.countStartBeforeRateKey, this.preferences.getInt(this.countStartBeforeRateKey, 2));
		this.editor.putInt(this.lastVersionNumberKey, this.preferences.getInt(this.lastVersionNumberKey, 0));
		// commit is synchronous, so construction blocks until the seeded values are written to
		// storage.
		this.editor.commit();
	}

	public final void setInstallRequired(final boolean value) {
		this.editor.putBoolean(this.installRequiredKey, value);
		this.editor.commit();
	}

	/**
	 * The dialog listeners pass 2 or -1; any int is stored without a range check.
	 */
	public final void setCountStartBeforeRate(final int value) {
		this.editor.putInt(this.countStartBeforeRateKey, value);
		this.editor.commit();
	}
	
	/**
	 * Any string is stored as given; nothing checks that it is numeric or within the port range.
	 */
	public final void setFtpPort(final String value) {
		this.editor.putString(this.ftpPortKey, value);
		this.editor.commit();
	}

	public final void setNginxEnabled(final boolean value) {
		this.editor.putBoolean(this.nginxEnabledKey, value);
		this.editor.commit();
	}

	/**
	 * Getters read from preferences rather than the editor, so they see only values already
	 * committed, with defaults matching the constructor's.
	 */
	public final boolean isNginxEnabled() {
		return this.preferences.getBoolean(this.nginxEnabledKey, true);
	}

	public final void setSerialKey(final String key) {
		this.editor.putString(this.serialKeyKey, key);
		this.editor.commit();
	}

	public final void setMySqlEnabled(final boolean value) {
		this.editor.putBoolean(this.mySqlEnabledKey, value);
		this.editor.commit();
	}

	public final boolean isMySqlEnabled() {
		return this.preferences.getBoolean(this.mySqlEnabledKey, true);
	}

	public final void setPhpFastCgiEnabled(final boolean value) {
		this.editor.putBoolean(this.phpFastCgiEnabledKey, value);
		this.editor.commit();
	}

	public final boolean isPhpFastCgiEnabled() {
		return this.preferences.getBoolean(this.phpFastCgiEnabledKey, true);
	}

	public final void setHideTrayIcon(final boolean value) {
		this.editor.putBoolean(this.hideTrayIconKey, value);
		this.editor.commit();
	}

	public final boolean isHideTrayIcon() {
		return this.preferences.getBoolean(this.hideTrayIconKey, false);
	}

	public final void setAutoStartEnabled(final boolean value) {
		this.editor.putBoolean(this.autoStartEnabledKey, value);
		this.editor.commit();
	}

	public final boolean isAutoStartEnabled() {
		return this.preferences.getBoolean(this.autoStartEnabledKey, false);
	}

	public final void setStartMinimized(final boolean value) {
		this.editor.putBoolean(this.startMinimizedKey, value);
		this.editor.commit();
	}

	public final boolean isStartMinimized() {
		return this.preferences.getBoolean(this.startMinimizedKey, false);
	}

	public final void setExternalIni(final boolean value) {
		this.editor.putBoolean(this.externalIniKey, value);
		this.editor.commit();
	}

	public final boolean isExternalIni() {
		return this.preferences.getBoolean(this.externalIniKey, false);
	}

	public final void setAllowRoot(final boolean value) {
		this.editor.putBoolean(this.allowRootKey, value);
		this.editor.commit();
	}

	public final boolean isAllowRoot() {
		return this.preferences.getBoolean(this.allowRootKey, false);
	}

	public final void setFtpEnabled(final boolean value) {
		this.editor.putBoolean(this.ftpEnabledKey, value);
		this.editor.commit();
	}

	public final boolean isFtpEnabled() {
		return this.preferences.getBoolean(this.ftpEnabledKey, true);
	}
	
	/**
	 * Returns "2121" when the key is missing, the same value the constructor seeds.
	 */
	public final String getFtpPort() {
		return this.preferences.getString(this.ftpPortKey, "2121");
	}
	
	public final void setWifiLock(final boolean value) {
		this.editor.putBoolean(this.wifiLockKey, value);
		this.editor.commit();
	}
	
	public final String getSerialKey() {
		return this.preferences.getString(this.serialKeyKey, "");
	}
	
	public final boolean isWifiLock() {
		return this.preferences.getBoolean(this.wifiLockKey, false);
	}
}
