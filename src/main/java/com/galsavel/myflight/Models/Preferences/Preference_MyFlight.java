/*
 * Stores sixteen app settings in the private SharedPreferences file "MyFlight". For each key it
 * offers get, put, contains and remove, plus a list of change listeners. getInstance creates one
 * instance lazily and shares it, so listeners registered by one caller hear writes made by any
 * other caller through that instance. Each put saves the value with apply and then calls that
 * key's listeners on the calling thread, in the order they were added. remove and clear change
 * storage without calling any listener. Getters return a fixed default for an absent key, and the
 * contains methods tell an absent key from one that stores that default.
 */
package com.galsavel.myflight.Models.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.skydoves.preferenceroom.PreferenceChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each key name appears as a string literal in several places: its four accessors, getkeyNameList
 * and its KeyName method. Renaming a key means changing every copy. Otherwise values already saved
 * under the old name are no longer read and silently fall back to defaults.
 */
public class Preference_MyFlight extends MyFlightPreferences {

  /**
   * Holds the one shared instance. It stays null until the first getInstance call, and nothing in
   * this class resets it.
   */
  private static Preference_MyFlight instance;

  /**
   * Private, so instances come only from getInstance. The context is used only to open the file
   * and is not kept. The listener lists already exist when this body runs, because field
   * initializers run first.
   */
  private Preference_MyFlight(Context context) {
    preference = context.getSharedPreferences("MyFlight", Context.MODE_PRIVATE);
  }

  /**
   * Returns the cached instance whenever one exists. The context argument therefore matters only
   * on the first call, and any context passed later is ignored.
   */
  public static Preference_MyFlight getInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    
    instance = new Preference_MyFlight(context);
    return instance;

  }

  /**
   * There is one listener list per key, and each field has exactly the name of its listener
   * interface. Java separates them by context: in a for-each header the first name is the type and
   * the second is the field. ArrayList accepts the same listener twice, and such a listener is
   * then called twice per put.
   */
  private List<LoginOnChangedListener> LoginOnChangedListener = new ArrayList<>();
  private List<ApitokenOnChangedListener> ApitokenOnChangedListener = new ArrayList<>();
  private List<ReceivernameOnChangedListener> ReceivernameOnChangedListener = new ArrayList<>();
  private List<TransmitteridOnChangedListener> TransmitteridOnChangedListener = new ArrayList<>();
  private List<TransmitterchannelOnChangedListener> TransmitterchannelOnChangedListener = new ArrayList<>();
  private List<AutoinitOnChangedListener> AutoinitOnChangedListener = new ArrayList<>();
  private List<KmloffsetOnChangedListener> KmloffsetOnChangedListener = new ArrayList<>();
  private List<UnitssystemOnChangedListener> UnitssystemOnChangedListener = new ArrayList<>();
  private List<AudiomodeOnChangedListener> AudiomodeOnChangedListener = new ArrayList<>();
  private List<SpeechlanguageOnChangedListener> SpeechlanguageOnChangedListener = new ArrayList<>();
  private List<SpeechintervalOnChangedListener> SpeechintervalOnChangedListener = new ArrayList<>();
  private List<SpeechDistanceintervalOnChangedListener> SpeechDistanceintervalOnChangedListener = new ArrayList<>();
  private List<SpeechaltitudelimmitOnChangedListener> SpeechaltitudelimmitOnChangedListener = new ArrayList<>();
  private List<SpeakdistanceOnChangedListener> SpeakdistanceOnChangedListener = new ArrayList<>();
  private List<RestdaysOnChangedListener> RestdaysOnChangedListener = new ArrayList<>();
  private List<RestpositionsOnChangedListener> RestpositionsOnChangedListener = new ArrayList<>();

  /**
   * The backing store for every key, assigned once in the constructor. The 16 accessors read and
   * write through it.
   */
  private final SharedPreferences preference;

  /**
   * Returns "" when the key is absent. An empty stored login therefore looks the same as no login;
   * only containsLogin tells them apart.
   */
  public String getLogin() {
    return preference.getString("Login", "");
  }

  /**
   * For example, putLogin("a") updates the in-memory map at once, so a getLogin straight
   * afterwards returns "a" while the disk write finishes in the background. Each
   * LoginOnChangedListener then receives "a" in the order it was added. Listeners are called even
   * when the new value equals the old one.
   */
  public void putLogin(String value) {
    preference.edit().putString("Login", value).apply();
    // The loop runs on the caller's thread. A listener that adds or removes a Login listener from
    // inside onChanged makes the for-each iterator throw ConcurrentModificationException. The same
    // applies to every put method below.
    if (LoginOnChangedListener != null) {
      for(LoginOnChangedListener listener: LoginOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsLogin() {
    return preference.contains("Login");
  }

  /**
   * Does not notify the Login listeners. Code that mirrors the value through a listener keeps the
   * old value, while getLogin now returns "".
   */
  public void removeLogin() {
    preference.edit().remove("Login").apply();
  }

  /**
   * Defaults to "" like Login, so containsApitoken is needed to tell an empty stored token from a
   * missing one.
   */
  public String getApitoken() {
    return preference.getString("Apitoken", "");
  }

  /**
   * Same write-then-notify order as putLogin. Listeners see the new token only after apply has
   * already updated the in-memory value.
   */
  public void putApitoken(String value) {
    preference.edit().putString("Apitoken", value).apply();
    if (ApitokenOnChangedListener != null) {
      for(ApitokenOnChangedListener listener: ApitokenOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsApitoken() {
    return preference.contains("Apitoken");
  }

  public void removeApitoken() {
    preference.edit().remove("Apitoken").apply();
  }

  /**
   * The default "MicroF" applies only while the key is absent. After removeReceivername,
   * getReceivername returns "MicroF" again.
   */
  public String getReceivername() {
    return preference.getString("Receivername", "MicroF");
  }

  public void putReceivername(String value) {
    preference.edit().putString("Receivername", value).apply();
    if (ReceivernameOnChangedListener != null) {
      for(ReceivernameOnChangedListener listener: ReceivernameOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsReceivername() {
    return preference.contains("Receivername");
  }

  public void removeReceivername() {
    preference.edit().remove("Receivername").apply();
  }

  /**
   * Returns 0 when the key is absent. If a value of another type, such as a String, is stored
   * under this key, getInt throws ClassCastException. That rule holds for every typed getter here.
   */
  public int getTransmitterid() {
    return preference.getInt("Transmitterid", 0);
  }

  /**
   * Stores the int as given, with no range check. Negative or very large ids are saved and passed
   * to listeners unchanged.
   */
  public void putTransmitterid(int value) {
    preference.edit().putInt("Transmitterid", value).apply();
    if (TransmitteridOnChangedListener != null) {
      for(TransmitteridOnChangedListener listener: TransmitteridOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsTransmitterid() {
    return preference.contains("Transmitterid");
  }

  public void removeTransmitterid() {
    preference.edit().remove("Transmitterid").apply();
  }

  /**
   * Defaults to 0, the same value a caller may store deliberately, so containsTransmitterchannel
   * is the way to tell the two apart.
   */
  public int getTransmitterchannel() {
    return preference.getInt("Transmitterchannel", 0);
  }

  public void putTransmitterchannel(int value) {
    preference.edit().putInt("Transmitterchannel", value).apply();
    if (TransmitterchannelOnChangedListener != null) {
      for(TransmitterchannelOnChangedListener listener: TransmitterchannelOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsTransmitterchannel() {
    return preference.contains("Transmitterchannel");
  }

  public void removeTransmitterchannel() {
    preference.edit().remove("Transmitterchannel").apply();
  }

  /**
   * Defaults to false while the key is absent.
   */
  public boolean getAutoinit() {
    return preference.getBoolean("Autoinit", false);
  }

  public void putAutoinit(boolean value) {
    preference.edit().putBoolean("Autoinit", value).apply();
    if (AutoinitOnChangedListener != null) {
      for(AutoinitOnChangedListener listener: AutoinitOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsAutoinit() {
    return preference.contains("Autoinit");
  }

  public void removeAutoinit() {
    preference.edit().remove("Autoinit").apply();
  }

  /**
   * The value is stored as a String with the default "0". Callers that need a number must parse it
   * themselves, and a non-numeric string that was put here comes back unchanged.
   */
  public String getKmloffset() {
    return preference.getString("Kmloffset", "0");
  }

  /**
   * Accepts any String, including text that is not a number. Listeners receive exactly the string
   * passed in.
   */
  public void putKmloffset(String value) {
    preference.edit().putString("Kmloffset", value).apply();
    if (KmloffsetOnChangedListener != null) {
      for(KmloffsetOnChangedListener listener: KmloffsetOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsKmloffset() {
    return preference.contains("Kmloffset");
  }

  public void removeKmloffset() {
    preference.edit().remove("Kmloffset").apply();
  }

  /**
   * Defaults to 0. Any int can be stored, and nothing here limits it to a known set of values.
   */
  public int getUnitssystem() {
    return preference.getInt("Unitssystem", 0);
  }

  public void putUnitssystem(int value) {
    preference.edit().putInt("Unitssystem", value).apply();
    if (UnitssystemOnChangedListener != null) {
      for(UnitssystemOnChangedListener listener: UnitssystemOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsUnitssystem() {
    return preference.contains("Unitssystem");
  }

  public void removeUnitssystem() {
    preference.edit().remove("Unitssystem").apply();
  }

  /**
   * Defaults to 0. As with Unitssystem, any int passes through put and reaches listeners
   * unchanged.
   */
  public int getAudiomode() {
    return preference.getInt("Audiomode", 0);
  }

  public void putAudiomode(int value) {
    preference.edit().putInt("Audiomode", value).apply();
    if (AudiomodeOnChangedListener != null) {
      for(AudiomodeOnChangedListener listener: AudiomodeOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsAudiomode() {
    return preference.contains("Audiomode");
  }

  public void removeAudiomode() {
    preference.edit().remove("Audiomode").apply();
  }

  /**
   * Defaults to "English" while the key is absent.
   */
  public String getSpeechlanguage() {
    return preference.getString("Speechlanguage", "English");
  }

  public void putSpeechlanguage(String value) {
    preference.edit().putString("Speechlanguage", value).apply();
    if (SpeechlanguageOnChangedListener != null) {
      for(SpeechlanguageOnChangedListener listener: SpeechlanguageOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsSpeechlanguage() {
    return preference.contains("Speechlanguage");
  }

  public void removeSpeechlanguage() {
    preference.edit().remove("Speechlanguage").apply();
  }

  /**
   * Defaults to 5 while the key is absent.
   */
  public int getSpeechinterval() {
    return preference.getInt("Speechinterval", 5);
  }

  public void putSpeechinterval(int value) {
    preference.edit().putInt("Speechinterval", value).apply();
    if (SpeechintervalOnChangedListener != null) {
      for(SpeechintervalOnChangedListener listener: SpeechintervalOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsSpeechinterval() {
    return preference.contains("Speechinterval");
  }

  public void removeSpeechinterval() {
    preference.edit().remove("Speechinterval").apply();
  }

  /**
   * The literal "SpeechDistanceinterval" is case-sensitive. SpeechDistanceintervalKeyName and
   * getkeyNameList must spell it exactly the same way, or they name a different key. Defaults to
   * 5.
   */
  public int getSpeechDistanceinterval() {
    return preference.getInt("SpeechDistanceinterval", 5);
  }

  public void putSpeechDistanceinterval(int value) {
    preference.edit().putInt("SpeechDistanceinterval", value).apply();
    if (SpeechDistanceintervalOnChangedListener != null) {
      for(SpeechDistanceintervalOnChangedListener listener: SpeechDistanceintervalOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsSpeechDistanceinterval() {
    return preference.contains("SpeechDistanceinterval");
  }

  public void removeSpeechDistanceinterval() {
    preference.edit().remove("SpeechDistanceinterval").apply();
  }

  /**
   * Defaults to 10. A stored 10 reads the same as an absent key, so containsSpeechaltitudelimmit
   * is the only way to tell them apart.
   */
  public int getSpeechaltitudelimmit() {
    return preference.getInt("Speechaltitudelimmit", 10);
  }

  public void putSpeechaltitudelimmit(int value) {
    preference.edit().putInt("Speechaltitudelimmit", value).apply();
    if (SpeechaltitudelimmitOnChangedListener != null) {
      for(SpeechaltitudelimmitOnChangedListener listener: SpeechaltitudelimmitOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsSpeechaltitudelimmit() {
    return preference.contains("Speechaltitudelimmit");
  }

  public void removeSpeechaltitudelimmit() {
    preference.edit().remove("Speechaltitudelimmit").apply();
  }

  /**
   * The only key whose default is true. removeSpeakdistance or clear therefore makes this read
   * true, not false.
   */
  public boolean getSpeakdistance() {
    return preference.getBoolean("Speakdistance", true);
  }

  public void putSpeakdistance(boolean value) {
    preference.edit().putBoolean("Speakdistance", value).apply();
    if (SpeakdistanceOnChangedListener != null) {
      for(SpeakdistanceOnChangedListener listener: SpeakdistanceOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsSpeakdistance() {
    return preference.contains("Speakdistance");
  }

  public void removeSpeakdistance() {
    preference.edit().remove("Speakdistance").apply();
  }

  /**
   * Defaults to 7. For example, after removeRestdays, containsRestdays returns false and this
   * method returns 7.
   */
  public int getRestdays() {
    return preference.getInt("Restdays", 7);
  }

  public void putRestdays(int value) {
    preference.edit().putInt("Restdays", value).apply();
    if (RestdaysOnChangedListener != null) {
      for(RestdaysOnChangedListener listener: RestdaysOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsRestdays() {
    return preference.contains("Restdays");
  }

  public void removeRestdays() {
    preference.edit().remove("Restdays").apply();
  }

  /**
   * Defaults to 5 while the key is absent.
   */
  public int getRestpositions() {
    return preference.getInt("Restpositions", 5);
  }

  public void putRestpositions(int value) {
    preference.edit().putInt("Restpositions", value).apply();
    if (RestpositionsOnChangedListener != null) {
      for(RestpositionsOnChangedListener listener: RestpositionsOnChangedListener) {
        listener.onChanged(value);
      }
    }
  }

  public boolean containsRestpositions() {
    return preference.contains("Restpositions");
  }

  public void removeRestpositions() {
    preference.edit().remove("Restpositions").apply();
  }

  /**
   * Builds a new raw list on each call, holding the 16 key names in the order the accessors are
   * declared. Changing the returned list does not affect this class. Keys written to the same file
   * by other code are not included.
   */
  public List getkeyNameList() {
    List list = new ArrayList();
    list.add("Login");
    list.add("Apitoken");
    list.add("Receivername");
    list.add("Transmitterid");
    list.add("Transmitterchannel");
    list.add("Autoinit");
    list.add("Kmloffset");
    list.add("Unitssystem");
    list.add("Audiomode");
    list.add("Speechlanguage");
    list.add("Speechinterval");
    list.add("SpeechDistanceinterval");
    list.add("Speechaltitudelimmit");
    list.add("Speakdistance");
    list.add("Restdays");
    list.add("Restpositions");
    return list;
  }

  /**
   * Appends without checking for duplicates. The listener must not be null, because putLogin calls
   * onChanged on every entry.
   */
  public void addLoginOnChangedListener(LoginOnChangedListener listener) {
    LoginOnChangedListener.add(listener);
  }

  public void addApitokenOnChangedListener(ApitokenOnChangedListener listener) {
    ApitokenOnChangedListener.add(listener);
  }

  public void addReceivernameOnChangedListener(ReceivernameOnChangedListener listener) {
    ReceivernameOnChangedListener.add(listener);
  }

  public void addTransmitteridOnChangedListener(TransmitteridOnChangedListener listener) {
    TransmitteridOnChangedListener.add(listener);
  }

  public void addTransmitterchannelOnChangedListener(TransmitterchannelOnChangedListener listener) {
    TransmitterchannelOnChangedListener.add(listener);
  }

  public void addAutoinitOnChangedListener(AutoinitOnChangedListener listener) {
    AutoinitOnChangedListener.add(listener);
  }

  /**
   * Registers for Kmloffset changes. The listener receives the raw String, not a parsed number.
   */
  public void addKmloffsetOnChangedListener(KmloffsetOnChangedListener listener) {
    KmloffsetOnChangedListener.add(listener);
  }

  public void addUnitssystemOnChangedListener(UnitssystemOnChangedListener listener) {
    UnitssystemOnChangedListener.add(listener);
  }

  public void addAudiomodeOnChangedListener(AudiomodeOnChangedListener listener) {
    AudiomodeOnChangedListener.add(listener);
  }

  public void addSpeechlanguageOnChangedListener(SpeechlanguageOnChangedListener listener) {
    SpeechlanguageOnChangedListener.add(listener);
  }

  public void addSpeechintervalOnChangedListener(SpeechintervalOnChangedListener listener) {
    SpeechintervalOnChangedListener.add(listener);
  }

  public void addSpeechDistanceintervalOnChangedListener(SpeechDistanceintervalOnChangedListener listener) {
    SpeechDistanceintervalOnChangedListener.add(listener);
  }

  public void addSpeechaltitudelimmitOnChangedListener(SpeechaltitudelimmitOnChangedListener listener) {
    SpeechaltitudelimmitOnChangedListener.add(listener);
  }

  /**
   * Registers for Speakdistance changes. The listener is not called by removeSpeakdistance or
   * clear, even though those change what getSpeakdistance returns.
   */
  public void addSpeakdistanceOnChangedListener(SpeakdistanceOnChangedListener listener) {
    SpeakdistanceOnChangedListener.add(listener);
  }

  public void addRestdaysOnChangedListener(RestdaysOnChangedListener listener) {
    RestdaysOnChangedListener.add(listener);
  }

  public void addRestpositionsOnChangedListener(RestpositionsOnChangedListener listener) {
    RestpositionsOnChangedListener.add(listener);
  }

  /**
   * ArrayList.remove(Object) drops only the first entry equal to the listener. A listener added
   * twice needs two removals, and removing one that was never added does nothing.
   */
  public void removeLoginOnChangedListener(LoginOnChangedListener listener) {
    LoginOnChangedListener.remove(listener);
  }

  public void removeApitokenOnChangedListener(ApitokenOnChangedListener listener) {
    ApitokenOnChangedListener.remove(listener);
  }

  public void removeReceivernameOnChangedListener(ReceivernameOnChangedListener listener) {
    ReceivernameOnChangedListener.remove(listener);
  }

  public void removeTransmitteridOnChangedListener(TransmitteridOnChangedListener listener) {
    TransmitteridOnChangedListener.remove(listener);
  }

  public void removeTransmitterchannelOnChangedListener(TransmitterchannelOnChangedListener listener) {
    TransmitterchannelOnChangedListener.remove(listener);
  }

  public void removeAutoinitOnChangedListener(AutoinitOnChangedListener listener) {
    AutoinitOnChangedListener.remove(listener);
  }

  public void removeKmloffsetOnChangedListener(KmloffsetOnChangedListener listener) {
    KmloffsetOnChangedListener.remove(listener);
  }

  public void removeUnitssystemOnChangedListener(UnitssystemOnChangedListener listener) {
    UnitssystemOnChangedListener.remove(listener);
  }

  public void removeAudiomodeOnChangedListener(AudiomodeOnChangedListener listener) {
    AudiomodeOnChangedListener.remove(listener);
  }

  public void removeSpeechlanguageOnChangedListener(SpeechlanguageOnChangedListener listener) {
    SpeechlanguageOnChangedListener.remove(listener);
  }

  public void removeSpeechintervalOnChangedListener(SpeechintervalOnChangedListener listener) {
    SpeechintervalOnChangedListener.remove(listener);
  }

  public void removeSpeechDistanceintervalOnChangedListener(SpeechDistanceintervalOnChangedListener listener) {
    SpeechDistanceintervalOnChangedListener.remove(listener);
  }

  public void removeSpeechaltitudelimmitOnChangedListener(SpeechaltitudelimmitOnChangedListener listener) {
    SpeechaltitudelimmitOnChangedListener.remove(listener);
  }

  public void removeSpeakdistanceOnChangedListener(SpeakdistanceOnChangedListener listener) {
    SpeakdistanceOnChangedListener.remove(listener);
  }

  public void removeRestdaysOnChangedListener(RestdaysOnChangedListener listener) {
    RestdaysOnChangedListener.remove(listener);
  }

  public void removeRestpositionsOnChangedListener(RestpositionsOnChangedListener listener) {
    RestpositionsOnChangedListener.remove(listener);
  }

  /**
   * Empties the Login listener list. Stored values are not touched, and later putLogin calls
   * simply notify no one.
   */
  public void clearLoginOnChangedListeners() {
    LoginOnChangedListener.clear();
  }

  public void clearApitokenOnChangedListeners() {
    ApitokenOnChangedListener.clear();
  }

  public void clearReceivernameOnChangedListeners() {
    ReceivernameOnChangedListener.clear();
  }

  public void clearTransmitteridOnChangedListeners() {
    TransmitteridOnChangedListener.clear();
  }

  public void clearTransmitterchannelOnChangedListeners() {
    TransmitterchannelOnChangedListener.clear();
  }

  public void clearAutoinitOnChangedListeners() {
    AutoinitOnChangedListener.clear();
  }

  public void clearKmloffsetOnChangedListeners() {
    KmloffsetOnChangedListener.clear();
  }

  public void clearUnitssystemOnChangedListeners() {
    UnitssystemOnChangedListener.clear();
  }

  public void clearAudiomodeOnChangedListeners() {
    AudiomodeOnChangedListener.clear();
  }

  public void clearSpeechlanguageOnChangedListeners() {
    SpeechlanguageOnChangedListener.clear();
  }

  public void clearSpeechintervalOnChangedListeners() {
    SpeechintervalOnChangedListener.clear();
  }

  public void clearSpeechDistanceintervalOnChangedListeners() {
    SpeechDistanceintervalOnChangedListener.clear();
  }

  public void clearSpeechaltitudelimmitOnChangedListeners() {
    SpeechaltitudelimmitOnChangedListener.clear();
  }

  public void clearSpeakdistanceOnChangedListeners() {
    SpeakdistanceOnChangedListener.clear();
  }

  public void clearRestdaysOnChangedListeners() {
    RestdaysOnChangedListener.clear();
  }

  /**
   * Empties the last of the 16 listener lists. No method here clears all the lists at once, so
   * each one must be cleared separately.
   */
  public void clearRestpositionsOnChangedListeners() {
    RestpositionsOnChangedListener.clear();
  }

  /**
   * Removes every key in the "MyFlight" file, including any not listed by getkeyNameList, and
   * calls no listener. Afterwards each getter returns its default; for example, getSpeechinterval
   * gives 5 and getSpeakdistance gives true.
   */
  public void clear() {
    preference.edit().clear().apply();
  }

  /**
   * Returns the same literal the Apitoken accessors use. The KeyName methods are listed
   * alphabetically, while the accessors and getkeyNameList follow declaration order.
   */
  public String ApitokenKeyName() {
    return "Apitoken";
  }

  public String AudiomodeKeyName() {
    return "Audiomode";
  }

  public String AutoinitKeyName() {
    return "Autoinit";
  }

  public String KmloffsetKeyName() {
    return "Kmloffset";
  }

  public String LoginKeyName() {
    return "Login";
  }

  public String ReceivernameKeyName() {
    return "Receivername";
  }

  public String RestdaysKeyName() {
    return "Restdays";
  }

  public String RestpositionsKeyName() {
    return "Restpositions";
  }

  public String SpeakdistanceKeyName() {
    return "Speakdistance";
  }

  /**
   * Must return the same capitalisation as the accessors' literal, because SharedPreferences keys
   * are case-sensitive.
   */
  public String SpeechDistanceintervalKeyName() {
    return "SpeechDistanceinterval";
  }

  public String SpeechaltitudelimmitKeyName() {
    return "Speechaltitudelimmit";
  }

  public String SpeechintervalKeyName() {
    return "Speechinterval";
  }

  public String SpeechlanguageKeyName() {
    return "Speechlanguage";
  }

  public String TransmitterchannelKeyName() {
    return "Transmitterchannel";
  }

  public String TransmitteridKeyName() {
    return "Transmitterid";
  }

  public String UnitssystemKeyName() {
    return "Unitssystem";
  }

  /**
   * Matches the name of the SharedPreferences file opened in the constructor.
   */
  public String getEntityName() {
    return "MyFlight";
  }

  /**
   * Each listener interface extends PreferenceChangedListener and declares onChanged with its
   * key's value type. One object implementing two String listeners, such as this one and
   * ApitokenOnChangedListener, shares a single onChanged for both keys and cannot tell which key
   * changed.
   */
  public interface LoginOnChangedListener extends PreferenceChangedListener {
    void onChanged(String value);
  }

  public interface ApitokenOnChangedListener extends PreferenceChangedListener {
    void onChanged(String value);
  }

  public interface ReceivernameOnChangedListener extends PreferenceChangedListener {
    void onChanged(String value);
  }

  /**
   * The int listeners receive the value exactly as passed to the matching put method, before any
   * later change to the stored value.
   */
  public interface TransmitteridOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface TransmitterchannelOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  /**
   * The boolean listeners, this one and SpeakdistanceOnChangedListener, receive only explicit
   * puts. A value that changes through remove or clear is not reported.
   */
  public interface AutoinitOnChangedListener extends PreferenceChangedListener {
    void onChanged(boolean value);
  }

  public interface KmloffsetOnChangedListener extends PreferenceChangedListener {
    void onChanged(String value);
  }

  public interface UnitssystemOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface AudiomodeOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface SpeechlanguageOnChangedListener extends PreferenceChangedListener {
    void onChanged(String value);
  }

  public interface SpeechintervalOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface SpeechDistanceintervalOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface SpeechaltitudelimmitOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  public interface SpeakdistanceOnChangedListener extends PreferenceChangedListener {
    void onChanged(boolean value);
  }

  public interface RestdaysOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

  /**
   * The last listener type, for Restpositions. Like the others, it is notified only from its put
   * method.
   */
  public interface RestpositionsOnChangedListener extends PreferenceChangedListener {
    void onChanged(int value);
  }

}
