/*
 * Singleton that holds the IQ test app's shared state: the player's default name, the saved test
 * records, the answer keys for the two test types, a timed full-access expiry and two unlock
 * flags. init must run first. It stores the context, derives isPro from the package name, copies
 * older keys from the default preferences into "IQTest_Pref", then loads the name, records, expiry
 * and unlock flags from that store. Changes are written back with SharedPreferences commits, and
 * unlock values are rechecked against the device's ANDROID_ID on each load.
 */
package com.garsaro.androidiqtest.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.garsaro.push.ads.AdManager;
import com.garsaro.push.DesEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class IqTestManager {
	private static IqTestManager instance = null;
	private Context context = null;
	private boolean isPro = false;
	private ArrayList<Record> records = null;
	private Record currentRecord = null;
	private String defaultName = "";
	/**
	 * Answer key that getAnswers returns for any current record that is not a Mensa test; numeric
	 * and letter answers are both kept as strings.
	 */
	private String[] classicAnswers = {"M", "15", "8", "6", "5", "4", "1", "2", 
			"B", "D", "C", "A", "C", "D", "C", "C", "B", "D",
			"D", "D", "C", "C", "D", "B", "A", "A", "D", "B", 
			"C", "A", "D", "B", "D", "D", "C", "B", "C"};

	/**
	 * Mensa answer key with 39 entries, which matches the count getQuestionCount gives for
	 * kTestTypeMensa.
	 */
	private String[] mensaAnswers = {"D", "F", "B", "G", "A", "H", "B", "E", "H", "A", "C", "F", 
			"B", "D", "H", "E", "F", "C", "E",  "D", "G", "A", "B", "H", 
			"B", "A", "H", "G", "E", "A", "D", "E", "G", "G", "C", "F",
			"H", "F", "B"};
	private AdManager adManager = null;
	public enum TestType {
		kTestTypeClassic,
		kTestTypeMensa        
	}
	/**
	 * Becomes true only as the last step of init, after every load has finished.
	 */
	private boolean initialized = false;
	private boolean firstRun = true;
	private int counter = 0;
	/**
	 * Moment until which isFullAccess returns true. It is kept as epoch milliseconds under
	 * "Encrypted1", where 0 means no expiry.
	 */
	private Date correctAnswersExpiry = null;
	/**
	 * Kept in memory only: markChecked sets it and isCheckedRecently reads it, so it resets when
	 * the process restarts.
	 */
	private Date lastChecked = null;
	private boolean checked = false;
	
	//--------------------------------------------------
	//  Unlock hashes
	//--------------------------------------------------
	private boolean encrypted3Unlocked = false;
	private boolean encrypted4Unlocked = false;
	
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private IqTestManager() {
		
	}
	
	/**
	 * Copies each of four keys from the default preferences into "IQTest_Pref" only when the old
	 * store has the key and the new one lacks it. Repeated runs therefore never overwrite values
	 * already in the new store, and the old store is left as it was.
	 */
	protected void migratePreferences() {
		// Preferences migration
        SharedPreferences old_pref = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        SharedPreferences encrypted_pref = this.context.getSharedPreferences("IQTest_Pref", 0);
        Editor editor = encrypted_pref.edit();

        if (old_pref.contains("DefaultName") && !encrypted_pref.contains("DefaultName")) {
        	String name = old_pref.getString("DefaultName", this.context.getResources().getString(R.string.anonymous));
        	if (name != null) {
		        editor.putString("DefaultName", name);
		        editor.commit();
        	}
        }
        if (old_pref.contains("Encrypted1") && !encrypted_pref.contains("Encrypted1")) {
			// getLong returns a primitive, so this key needs no null check, unlike the string
			// keys.
			editor.putLong("Encrypted1", old_pref.getLong("Encrypted1", 0));
			editor.commit();
        }
        if (old_pref.contains("Encrypted3") && !encrypted_pref.contains("Encrypted3")) {
        	String hash = old_pref.getString("Encrypted3", null);
        	if (hash != null) {
        		editor.putString("Encrypted3", hash);
        		editor.commit();
        	}
        }
        if (old_pref.contains("Encrypted4") && !encrypted_pref.contains("Encrypted4")) {
        	String hash = old_pref.getString("Encrypted4", null);
        	if (hash != null) {
        		editor.putString("Encrypted4", hash);
        		editor.commit();
        	}
        }
	}

	public void setContext(Context context) {
		instance.context = context;
	}
	
	/**
	 * The order matters. Migration runs before the first read so that copied keys are seen. The
	 * encryptor key is set before loadUnlocks, because verifyHash encrypts with it.
	 */
	public void init(Context context) {
		
		IqTestManager.instance.context = context;
		// A package name containing "pro" in any letter case makes isPro true.
		IqTestManager.instance.isPro = context.getPackageName().toLowerCase(Locale.US).contains("pro");
		DesEncryptor.getInstance().setKey("YOUR_ENCRYPTION_KEY");
		
		this.migratePreferences();
		SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
		String name = pref.getString("DefaultName", context.getResources().getString(R.string.anonymous));
		IqTestManager.getInstance().setDefaultName(name);
		IqTestManager.getInstance().loadRecords();
		// A stored 0, or an absent key, means no full-access expiry.
		long iq1_time = pref.getLong("Encrypted1", 0);
		if (iq1_time != 0) {
			IqTestManager.getInstance().correctAnswersExpiry = new Date(iq1_time);
		} else {
			IqTestManager.getInstance().correctAnswersExpiry = null;
		}
		this.loadUnlocks();
		IqTestManager.getInstance().initialized = true;			
	}
	
	/**
	 * Creates the object on the first call; every later call returns that same object.
	 */
	public static IqTestManager getInstance() {
		if (IqTestManager.instance == null) {
			IqTestManager.instance = new IqTestManager();
		}
		return IqTestManager.instance;
	}
	
	
	public boolean isPro() {
		return this.isPro;
	}
	
	public String getDefaultName() {
		return this.defaultName;
	}
	
	public void setDefaultName(String name) {
		if (this.defaultName != name) {
			this.defaultName = name;
		}
	}
	
	/**
	 * A failure here is only logged, so callers cannot tell whether the name was stored.
	 */
	public void saveDefaultName() {
		try {
			SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
			Editor editor = pref.edit();
			editor.putString("DefaultName", this.defaultName);
			editor.commit();			
		} catch (Exception ex) {
			android.util.Log.e("IQTest", "Failed to save default name. Error: " + ex.getMessage());
		}
	}
	
	public Record getCurrentRecord() {
		return this.currentRecord;
	}
	
	public void setCurrentRecord(Record rec) {
		if (this.currentRecord != rec) {
			this.currentRecord = rec;
		}
	}
	
	/**
	 * Needs a non-null currentRecord. Any type other than kTestTypeMensa gets the classic key.
	 */
	public String[] getAnswers() {
		String[] answers = this.classicAnswers;
		if (this.currentRecord.getType() == TestType.kTestTypeMensa) {
			answers = this.mensaAnswers;
		}
		
		return answers;
	}
	
	/**
	 * If a legacy "Records" file exists, its serialized list is read once, rewritten as JSON under
	 * the "Records" preference, and the file is deleted. Otherwise the JSON is parsed, with "[]"
	 * as the default. Any exception, including unparsable JSON, leaves an empty list.
	 */
	protected void loadRecords() {
		try {
			File file = this.context.getFileStreamPath("Records");
			if (file.exists()) {
		        FileInputStream fis;
		        fis = this.context.openFileInput("Records");
		        try {
		        	ObjectInputStream ois = new ObjectInputStream(fis);
		        	this.records = (ArrayList<Record>)ois.readObject();
		        } finally {
		        	fis.close();
		        }
		        if (this.records == null) {
		        	this.records = new ArrayList<Record>();
		        }
		        // The JSON is written before the file is deleted, so the records stay stored if
		        // the process stops between the two steps.
		        this.saveRecords();
		        file.delete();			
			} else {
				SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
				String jsonRecords = pref.getString("Records", "[]");
				Gson gson = new Gson();
				Record[] records = gson.fromJson(jsonRecords, Record[].class);
		        this.records = new ArrayList<Record>(Arrays.asList(records));
			}
		} catch (Exception e) {
			// Create new records array
			this.records = new ArrayList<Record>();
		}
	}
	
	/**
	 * Serializes the whole list each time and replaces the previous JSON.
	 */
	public void saveRecords() {
		try {
	        Gson gson = new Gson();
	        String jsonRecords = gson.toJson(this.records);
			SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
			Editor editor = pref.edit();
			editor.putString("Records", jsonRecords);
			editor.commit();
		} catch (Exception e) {
			android.util.Log.e("IQTest", "Failed to save records to file. Error: " + e.getMessage());
		}
	}
	
	/**
	 * Only adds to the list in memory; saveRecords must be called afterwards to persist it.
	 */
	public void addCurrentRecord() {
		if (this.records != null && this.currentRecord != null) {
			this.records.add(this.currentRecord);			
		}
	}
	
	public ArrayList<Record> getRecords() {
		return this.records;
	}
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * An Encrypted3 unlock grants access without a time limit. Otherwise access needs an expiry in
	 * the future. For example, grantCorrectAnswers(24) at time t gives an expiry of t + 86,400,000
	 * ms, and access lasts until then.
	 */
	public boolean isFullAccess() {
		boolean isFullAccess = false;
		if (this.encrypted3Unlocked) {
			isFullAccess = true;
		} else if (this.correctAnswersExpiry != null) {
			java.util.Date now = new java.util.Date();
	
			if (this.correctAnswersExpiry.after(now)) {
				isFullAccess = true;
			}
		}
		
		return isFullAccess;
	}
	
	public boolean isAdvancedUnlocked() {
		return this.encrypted4Unlocked;
	}

	/**
	 * True as soon as any classic record scores 120 or more; Mensa records are ignored.
	 */
	public boolean hasPassedClassicTest() {
		boolean passed = false;
		
		if (this.records != null) {
			for (Record record : this.records) {
				if (record.getType() == TestType.kTestTypeClassic) {
					if (record.getScore() >= 120) {
						passed = true;
						break;
					}
				}
			}
		}
		
		return passed;
	}
	
	private void saveCorrectAnswersExpiry() {
		
		// Writes 0 when there is no expiry, so init reads it back as none.
		long iq1_time = 0;
    	if (this.correctAnswersExpiry != null) {
    		iq1_time = this.correctAnswersExpiry.getTime();
    	}
        try {
	        SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
			Editor editor = pref.edit();
			editor.putLong("Encrypted1", iq1_time);
			editor.commit();
        } catch (Exception ex) {
            android.util.Log.e("IQTest", "Failed to save check correct answers expire date. Error: " + ex.getMessage());     	
        }
	}
	
	public void grantCorrectAnswers(int hours) {
		// The product uses int arithmetic. At 3,600,000 ms per hour, values up to 596 hours stay
		// in range (596 × 3,600,000 = 2,145,600,000).
		this.correctAnswersExpiry = new Date(System.currentTimeMillis() + 3600000 * hours);
		this.saveCorrectAnswersExpiry();
	}

	/**
	 * True only when markChecked was called less than 60,000 ms ago.
	 */
	public boolean isCheckedRecently() {
		boolean checkedRecently = false;
		
		if (this.lastChecked != null) {
			long now = System.currentTimeMillis();
			long delta = now - this.lastChecked.getTime();
			if (delta < (60 * 1000)) { // 1 minute
				checkedRecently = true;
			}
		}
		
		return checkedRecently;
	}
	
	public void markChecked() {
		this.lastChecked = new Date(System.currentTimeMillis());
	}
	
	/**
	 * The default branch falls back to the classic test name.
	 */
	public String getTestName(IqTestManager.TestType type) {
		String result = "";
		Resources resources = this.context.getResources();
		switch (type) {
			case kTestTypeClassic: {
				result = resources.getString(R.string.classic_test);
				break;
			}
			case kTestTypeMensa: {
				result = resources.getString(R.string.mensa_test);
				break;
			}
			default: {
				result = resources.getString(R.string.classic_test);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 33 for classic and 39 for Mensa; any other value also gets 33.
	 */
	public int getQuestionCount(IqTestManager.TestType type) {
		int result = 33;

		switch (type) {
			case kTestTypeClassic: {
				result = 33;
				break;
			}
			case kTestTypeMensa: {
				result = 39;
				break;
			}
			default: {
				result = 33;
				break;
			}
		}
		
		return result;		
	}
	
	
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public AdManager getAdManager() {
		return this.adManager;
	}

	public void setAdManager(AdManager adManager) {
		this.adManager = adManager;
	}

	/**
	 * Puts ANDROID_ID in front of the given text before encrypting. For "Encrypted3", the input is
	 * the device id followed by "Encrypted3", so the result depends on the device.
	 */
	protected String hashWithDeviceId(String str) {
		String device_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		String str_enc = DesEncryptor.getInstance().encrypt(device_id + str);
		
		return str_enc;
	}
	
	/**
	 * Recomputes the value for str and compares after trimming both sides. A null or empty stored
	 * value always gives false.
	 */
	protected boolean verifyHash(String hash, String str) {
		boolean hash_ok = false;
		
		if (hash != null && hash.length() > 0) {
			String integrity = this.hashWithDeviceId(str);
			if (hash.trim().equals(integrity.trim())) {
				hash_ok = true;
			}
		}
		
		return hash_ok;
	}
	
	//------------------------------------------------------------
	// Encrypted3, Encrypted4
	protected void loadUnlocks() {
		// A flag is assigned only when its key exists. A missing key leaves the flag at its
		// current value.
		SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
		String enc3 = pref.getString("Encrypted3", null);
		if (enc3 != null) {
			this.encrypted3Unlocked = this.verifyHash(enc3, "Encrypted3");
		}
		
		String enc4 = pref.getString("Encrypted4", null);
		if (enc4 != null) {
			this.encrypted4Unlocked = this.verifyHash(enc4, "Encrypted4");
		}		
	}
	

	/**
	 * The key name is both the preference key and the text that gets encrypted, which is what
	 * loadUnlocks later checks against.
	 */
	protected void saveHash(String name) {
		SharedPreferences pref = this.context.getSharedPreferences("IQTest_Pref", 0);
		Editor editor = pref.edit();
		String str_enc = this.hashWithDeviceId(name);
		editor.putString(name, str_enc);
		editor.commit();
	}

	
	/**
	 * The value is persisted first, then the flag is set in memory, so the unlock also holds after
	 * the next init.
	 */
	public void unlockEncrypted3() {
		this.saveHash("Encrypted3");
		this.encrypted3Unlocked = true;
	}
	
	public void unlockEncrypted4() {
		this.saveHash("Encrypted4");
		this.encrypted4Unlocked = true;
	}
	
	public boolean isEncrypted3Unlocked() {
		return this.encrypted3Unlocked;
	}
	
	public boolean isEncrypted4Unlocked() {
		return this.encrypted4Unlocked;
	}

}
