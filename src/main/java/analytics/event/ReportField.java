/*
 * Lists the report fields, each with a lowercase key, and builds a map from key back to constant
 * when the enum initializes.
 */
package analytics.event;

import java.util.EnumSet;
import java.util.HashMap;

public enum ReportField {
   VERSION("version"),
   ADDRESS("address"),
   SIGNATURE("signature"),
   SERIAL_NUM("serial_num"),
   TS_SECS("ts_secs"),
   LENGTH("length"),
   ENTITY("entity"),
   GUID("guid"),
   CHECKSUM("checksum"),
   CODEX("codex");

   /**
    * Filled in the static block after every constant exists; as a raw HashMap, each lookup needs a
    * cast to ReportField.
    */
   public static final HashMap byKey = new HashMap<>();
   public final String key;

   static {
      for (ReportField field : EnumSet.allOf(ReportField.class)) {
         byKey.put(field.key, field);
      }
   }

   ReportField(String key) {
      this.key = key;
   }
}
