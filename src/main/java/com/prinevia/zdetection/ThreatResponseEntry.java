/*
 * Holds the display data for one threat type (a severity level plus per-language text, link and
 * button label) and moves it to and from JSON. Either constructor sets the numeric type first,
 * since logging and the default severity lookup both read it. The JSON constructor then takes a
 * stored severity or falls back to the per-type table, and fills the language map through
 * setLangStrings. The getters pick one language entry for the device's default locale via
 * findLocalizedStrings and return an empty string when none matches. toJson writes the same keys
 * the JSON constructor reads, so its output can be read back.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zlog.ZLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity object for threat response (display) information.
 */
public class ThreatResponseEntry {

   /**
    * Maps a lowercased language code to its strings, one entry per code; a later set with the same
    * code replaces the earlier one.
    */
   private final Map<String, LocalizedStrings> langStrings = new HashMap<>();

   /**
    * Numeric threat type, fixed once assigned; it is the key for the default severity table and
    * appears in every log line.
    */
   final int threatType;
   private ThreatSeverity severity;


   /**
    * Constructs a ThreatResponseEntry using the given ThreatType int as its lookup id.
    *
    * @param threatTypeInt value lookup id
    */
   ThreatResponseEntry(Integer threatTypeInt) {
      // Assigned before anything else because log and getDefaultSeverity both read threatType.
      threatType = threatTypeInt;
      log("Constructed from ThreatType: " + threatTypeInt);
      severity = this.getDefaultSeverity();
   }

   /**
    * Constructs a ThreatResponseEntry from its JSON form.
    *
    * @param obj the JSONObject to deserialize
    */
   ThreatResponseEntry(JSONObject obj) throws JSONException {
      // getInt throws JSONException if threatType is absent or not numeric, so no entry is built
      // without a type.
      threatType = obj.getInt("threatType");

      boolean bSeverityStringExists = obj.has("threatSeverity");
      if (bSeverityStringExists) {
         String severityStr = obj.getString("threatSeverity");
         // The stored text must match a constant name exactly, e.g. "LOW"; valueOf throws
         // IllegalArgumentException for any other name.
         severity = ThreatSeverity.valueOf(severityStr);
      }
      else
      {
         severity = getDefaultSeverity();
      }

      log("Constructed from JSON: int" + obj.getInt("threatType") + " json=" + obj);
      log("\tSeverity: " + severity.name());

      // The langMap array and each langCode are required and throw JSONException when absent,
      // while missing text, link or label fields become empty strings through optString.
      JSONArray langMaps = obj.getJSONArray("langMap");
      for (int i = 0; i < langMaps.length(); i++) {
         JSONObject lang = langMaps.getJSONObject(i);
         setLangStrings(lang.getString("langCode"), lang.optString("localizedText"), lang.optString("moreInfoLink"),
                 lang.optString("localizedButtonLabel"));
      }
   }

   private void log(String str) {
      ZLog.i("ThreatResponseEntry(" + threatType + "): " + str);
   }

   /**
    * Returns the entry for the current default locale, or null when no key matches; every getter
    * turns null into an empty string.
    */
   private LocalizedStrings findLocalizedStrings() {
      // Keys are looked up as the lowercase ISO 639-2 language code of the default locale (for
      // example "eng" or "deu"), or "zh-hans" first and then the language code when the locale
      // string names the Hans script, so stored langCode values must use that form to be found.
      boolean isSimplifiedChinese = Locale.getDefault().toString().contains("Hans");
      String lang = isSimplifiedChinese ?
              "zh-hans" :
              Locale.getDefault().getISO3Language().toLowerCase(Locale.US);

      ThreatResponseEntry.LocalizedStrings str = this.langStrings.get(lang);
      // Under a Hans locale such as zh_CN_#Hans, a missing "zh-hans" entry falls back to the plain
      // ISO3 code, "zho".
      if (str == null && isSimplifiedChinese) {
         log("\tNo simplified Chinese version found. Try language code version.");
         str = this.langStrings.get(Locale.getDefault().getISO3Language().toLowerCase(Locale.US));
      }

      if (str == null) {
         log("\tNo language map available for threat, even though threat exists: " + this.toString());
      }

      return str;
   }

   String getMoreInfoLink() {
      ThreatResponseEntry.LocalizedStrings str = this.findLocalizedStrings();
      if (str != null) {
         log("\t" + str.moreInfoLink);
         return str.moreInfoLink;
      } else {
         return "";
      }
   }

   /**
    * A null severity is replaced with the type's default, so after this call severity is not null.
    */
   void setThreatSeverity(ThreatSeverity severity) {
      log("setThreatSeverity(): from:" + this.severity + " to:" + severity);
      this.severity = severity;
      if (severity == null) {
         log("\tinvalid value. Defaulting.");
         this.severity = this.getDefaultSeverity();
      }
   }

   /**
    * Keys are lowercased so that "ENG" and "eng" share one entry, while langCode keeps the casing
    * it was given for toJson.
    */
   void setLangStrings(String lang, String msg, String link, String buttonMsg) {
      log("setLangStrings(): " + lang + " text=" + msg + " button=" + buttonMsg);
      ThreatResponseEntry.LocalizedStrings str = new ThreatResponseEntry.LocalizedStrings(lang, msg, link, buttonMsg);
      this.langStrings.put(lang.toLowerCase(), str);
   }

   /**
    * Empties the language map; the getters then return empty strings until setLangStrings is
    * called again.
    */
   void clearLangStrings() {
      this.langStrings.clear();
   }

   String getButtonLabel() {
      log("getButtonLabel()");
      ThreatResponseEntry.LocalizedStrings str = this.findLocalizedStrings();
      if (str == null) {
         return "";
      }

      log("\t" + str.localizedButtonLabel);
      return str.localizedButtonLabel;
   }

   String getLocalizedText() {
      ThreatResponseEntry.LocalizedStrings str = this.findLocalizedStrings();
      if (str != null) {
         log("\t" + str.localizedText);
         return str.localizedText;
      } else {
         return "";
      }
   }

   /**
    * Produces threatType, threatSeverity and langMap, the keys the JSON constructor expects.
    */
   JSONObject toJson() throws JSONException {
      JSONObject obj = new JSONObject();
      obj.put("threatType", this.threatType);
      // With org.json, putting a null value removes the key, so a null severity is left out and
      // reading it back uses the type's default.
      String severityStr = this.severity == null ? null : this.severity.name();
      obj.put("threatSeverity", severityStr);
      JSONArray langArray = new JSONArray();

      // The langMap order follows HashMap iteration order, not the order the languages were set.
      for (Iterator<LocalizedStrings> i = this.langStrings.values().iterator(); i.hasNext(); ) {
         langArray.put(i.next().toJson());
      }

      obj.put("langMap", langArray);
      return obj;
   }

   /**
    * Maps each listed threat type to a fixed severity; protected, so a subclass can supply another
    * table.
    */
   protected ThreatSeverity getDefaultSeverity() {
      log("getDefaultSeverity()");
      switch (this.threatType) {
         case 66: case 67: case 80: case 70: case 76: case 2: case 20: case 3:
         case 9: case 16: case 15: case 17: case 93: case 36:
            log("\tLOW");
            return ThreatSeverity.LOW;
         case 0: case 18: case 6: case 7: case 10: case 25: case 29: case 32: case 44:
         case 84: case 47: case 50: case 49: case 51: case 89: case 78: case 79: case 71:
            log("\tIMPORTANT");
            return ThreatSeverity.IMPORTANT;
         case 4: case 11: case 68: case 72: case 73: case 12: case 13: case 14:
         case 23: case 26: case 30: case 31: case 27: case 37: case 35: case 34:
         case 38: case 39: case 40: case 75: case 57: case 58: case 56: case 55:
            log("\tCRITICAL");
            return ThreatSeverity.CRITICAL;
         case 61: case 62: case 63: case 64: case 69: case 1: case 19: case 5:
         case 21: case 60: case 45: case 24: case 22: case 28: case 41: case 43:
         case 48: case 65: case 95: case 96: case 103: case 104: case 54:
            log("\tHIDDEN");
            return ThreatSeverity.HIDDEN;
         // A type listed in no case group gets HIDDEN, the same result as the explicit HIDDEN
         // group.
         default:
            log("\tNo explicit default Severity set. Using HIDDEN.");
            return ThreatSeverity.HIDDEN;
      }
   }

   public ThreatSeverity getThreatSeverity() {
      return this.severity;
   }

   /**
    * Identity comparison is exact here because enum constants are singletons.
    */
   public boolean isHidden() {
      return severity == ThreatSeverity.HIDDEN;
   }

   @Override
   public String toString() {
      return "ThreatResponseEntry: type=" + this.threatType + " severity=" + this.severity;
   }

   /**
    * Immutable strings for one language, serialized by toJson into one langMap element.
    */
   static final class LocalizedStrings {

      final String langCode;
      final String localizedText;
      final String moreInfoLink;
      final String localizedButtonLabel;

      LocalizedStrings(String code, String text, String link, String button) {
         this.langCode = code;
         this.localizedText = text;
         this.moreInfoLink = link;
         this.localizedButtonLabel = button;
      }

      JSONObject toJson() throws JSONException {
         JSONObject obj = new JSONObject();
         obj.put("langCode", this.langCode);
         obj.put("localizedText", this.localizedText);
         obj.put("moreInfoLink", this.moreInfoLink);
         obj.put("localizedButtonLabel", this.localizedButtonLabel);
         return obj;
      }
   }
}
