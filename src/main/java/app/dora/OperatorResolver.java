/*
 * Works out the device's mobile country code and network code by trying three sources in turn,
 * stopping at the first that yields an MCC. The sources are the network operator string, the
 * active SIM subscriptions on API 29 and later, and a table keyed by the locale's country. Results
 * are parsed to integers and returned in an OperatorCode. Anything missing or unparsable stays
 * null, and only the first two sources can supply an MNC.
 */
package app.dora;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public final class OperatorResolver {
    /**
     * Builds a new OperatorCode on every call with nothing cached, so the locale table below is
     * rebuilt whenever the first two sources give no MCC. It never returns null, but either field
     * may be null.
     */
    public static OperatorCode resolveOperatorCode(Context context) {
        String operatorMcc = null;
        String operatorMnc = null;

        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the first source is skipped.
        if (tm != null) {
            String networkOperator = tm.getNetworkOperator();
            // The network operator string is the MCC followed by the MNC as one run of digits, so
            // the first three characters are the MCC and the rest are the MNC. For example,
            // "310260" gives "310" and "260", and "23415" gives "234" and "15". Requiring more
            // than three characters ensures a non-empty MNC; an empty or shorter value leaves both
            // codes null.
            if (networkOperator != null && networkOperator.length() > 3) {
                operatorMcc = networkOperator.substring(0, 3);
                operatorMnc = networkOperator.substring(3);
            }
        }

        // Reached only when the first source gave no MCC; the API 29 check matches getMccString
        // and getMncString, which exist from that level.
        if (operatorMcc == null && Build.VERSION.SDK_INT >= 29) {
            String permission = Manifest.permission.READ_PHONE_STATE;
            boolean isPermissionGranted =
                    ContextCompat.checkSelfPermission(context, permission)
                            == PackageManager.PERMISSION_GRANTED;
            // getActiveSubscriptionInfoList needs READ_PHONE_STATE, so without that permission
            // this source is skipped rather than called. A null or empty list leaves both codes
            // null.
            if (isPermissionGranted) {
                SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
                if (sm != null) {
                    List<SubscriptionInfo> subscriptions = sm.getActiveSubscriptionInfoList();
                    if (subscriptions != null && !subscriptions.isEmpty()) {
                        // Subscriptions are walked in list order, and the first one with a
                        // non-null MCC and a carrier name other than "No service" is taken and
                        // ends the loop. Trace: given A with MCC "234" and carrier "No service",
                        // then B with MCC "262" and carrier "X", A's codes are stored first, then
                        // B's replace them and the loop stops, so "262" wins.
                        for (SubscriptionInfo subscriptionInfo : subscriptions) {
                            String mcc = subscriptionInfo.getMccString();
                            String mnc = subscriptionInfo.getMncString();

                            // The match is case-insensitive on the carrier name's text; an entry
                            // whose carrier name is null counts as an ordinary entry and can be
                            // taken.
                            if (mcc != null && subscriptionInfo.getCarrierName() != null && subscriptionInfo.getCarrierName().toString().equalsIgnoreCase("No service")) {
                                // a "No service" entry is kept only until a later entry is taken
                                Log.i("e", "Trying next MCC");
                            } else if (mcc != null) {
                                operatorMcc = mcc;
                                operatorMnc = mnc;
                                break;
                            }

                            // Reached for "No service" entries and for entries whose MCC is null,
                            // each overwriting the previous result, so when no entry ends the loop
                            // the last one visited decides. If that last entry has a null MCC, the
                            // MCC then comes from the locale table while that entry's MNC is kept.
                            operatorMcc = mcc;
                            operatorMnc = mnc;
                        }
                    }
                }
            }
        }
        // Last source: the device locale's country, lowercased to match the table keys. For
        // example, "US" becomes "us", which the table maps to "310". This source supplies no MNC.
        if (operatorMcc == null) {
            String country = context.getResources()
                    .getConfiguration().locale.getCountry().toLowerCase();
            // Keys are two-letter country codes and values are three-digit MCC strings. A country
            // missing from the table, an empty country and a key mapped to null all give a null
            // MCC.
            HashMap<String, String> operatorMap = new HashMap<>();

            operatorMap.put("ru", "250");
            operatorMap.put("mt", "278");
            operatorMap.put("bm", "350");
            operatorMap.put("es", "214");
            operatorMap.put("sd", "634");
            operatorMap.put("gd", "352");
            operatorMap.put("gt", "704");
            operatorMap.put("au", "505");
            operatorMap.put("gf", "742");
            operatorMap.put("kp", "467");
            operatorMap.put("st", "626");
            operatorMap.put("ml", "610");
            operatorMap.put("ai", "365");
            operatorMap.put("py", "744");
            operatorMap.put("sl", "619");
            operatorMap.put("jp", "440");
            operatorMap.put("kn", "356");
            operatorMap.put("aw", "363");
            operatorMap.put("nc", "546");
            operatorMap.put("kg", "437");
            operatorMap.put("tz", "640");
            operatorMap.put("ck", "548");
            operatorMap.put("vn", "452");
            operatorMap.put("pl", "260");
            operatorMap.put("eg", "602");
            operatorMap.put("sg", "525");
            operatorMap.put("io", null);
            operatorMap.put("sm", "292");
            operatorMap.put("il", "425");
            operatorMap.put("bw", "652");
            operatorMap.put("kr", "450");
            operatorMap.put("uz", "434");
            operatorMap.put("eh", null);
            operatorMap.put("an", "362");
            operatorMap.put("gi", "266");
            operatorMap.put("bh", "426");
            operatorMap.put("mk", "294");
            operatorMap.put("bj", "616");
            operatorMap.put("gb", "234");
            operatorMap.put("jo", "416");
            operatorMap.put("gm", "607");
            operatorMap.put("tl", "514");
            operatorMap.put("cy", "280");
            operatorMap.put("gr", "202");
            operatorMap.put("is", "274");
            operatorMap.put("li", "295");
            operatorMap.put("to", "539");
            operatorMap.put("cf", "623");
            operatorMap.put("cm", "624");
            operatorMap.put("cz", "230");
            operatorMap.put("mc", "212");
            operatorMap.put("ma", "604");
            operatorMap.put("ee", "248");
            operatorMap.put("mn", "428");
            operatorMap.put("gy", "738");
            operatorMap.put("lk", "413");
            operatorMap.put("pr", "330");
            operatorMap.put("ie", "272");
            operatorMap.put("ni", "710");
            operatorMap.put("yt", null);
            operatorMap.put("tc", "376");
            operatorMap.put("ge", "282");
            operatorMap.put("ne", "614");
            operatorMap.put("zx", null);
            operatorMap.put("iq", "418");
            operatorMap.put("gn", "611");
            operatorMap.put("mq", null);
            operatorMap.put("mm", "414");
            operatorMap.put("nl", "204");
            operatorMap.put("mh", "551");
            operatorMap.put("do", "370");
            operatorMap.put("ph", "515");
            operatorMap.put("so", "637");
            operatorMap.put("rs", "220");
            operatorMap.put("as", "544");
            operatorMap.put("sz", "653");
            operatorMap.put("at", "232");
            operatorMap.put("vi", "332");
            operatorMap.put("bl", null);
            operatorMap.put("pw", "552");
            operatorMap.put("mx", "334");
            operatorMap.put("ao", "631");
            operatorMap.put("tr", "286");
            operatorMap.put("om", "422");
            operatorMap.put("bf", "613");
            operatorMap.put("pt", "268");
            operatorMap.put("mo", "455");
            operatorMap.put("hn", "708");
            operatorMap.put("cd", "630");
            operatorMap.put("dz", "603");
            operatorMap.put("mv", "472");
            operatorMap.put("ua", "255");
            operatorMap.put("fm", "550");
            operatorMap.put("qa", "427");
            operatorMap.put("bs", "364");
            operatorMap.put("sk", "231");
            operatorMap.put("je", null);
            operatorMap.put("bv", null);
            operatorMap.put("va", "225");
            operatorMap.put("gs", null);
            operatorMap.put("gh", "620");
            operatorMap.put("it", "222");
            operatorMap.put("gp", "340");
            operatorMap.put("sr", "746");
            operatorMap.put("vg", "348");
            operatorMap.put("am", "283");
            operatorMap.put("ca", "302");
            operatorMap.put("fk", "750");
            operatorMap.put("bt", "402");
            operatorMap.put("lv", "247");
            operatorMap.put("ly", "606");
            operatorMap.put("bb", "342");
            operatorMap.put("nr", "536");
            operatorMap.put("sh", null);
            operatorMap.put("ke", "639");
            operatorMap.put("id", "510");
            operatorMap.put("mg", "646");
            operatorMap.put("ug", "641");
            operatorMap.put("de", "262");
            operatorMap.put("br", "724");
            operatorMap.put("ht", "372");
            operatorMap.put("sy", "417");
            operatorMap.put("tf", null);
            operatorMap.put("zw", "648");
            operatorMap.put("ls", "651");
            operatorMap.put("bi", "642");
            operatorMap.put("ax", null);
            operatorMap.put("co", "732");
            operatorMap.put("jm", "338");
            operatorMap.put("bz", "702");
            operatorMap.put("ba", "218");
            operatorMap.put("hr", "219");
            operatorMap.put("cc", null);
            operatorMap.put("be", "206");
            operatorMap.put("pg", "537");
            operatorMap.put("nu", null);
            operatorMap.put("cx", null);
            operatorMap.put("us", "310");
            operatorMap.put("nf", null);
            operatorMap.put("md", "259");
            operatorMap.put("tw", "466");
            operatorMap.put("tt", "374");
            operatorMap.put("gq", "627");
            operatorMap.put("th", "520");
            operatorMap.put("ws", "549");
            operatorMap.put("vu", "541");
            operatorMap.put("sb", "540");
            operatorMap.put("fo", "288");
            operatorMap.put("mz", "643");
            operatorMap.put("bg", "284");
            operatorMap.put("ir", "432");
            operatorMap.put("lr", "618");
            operatorMap.put("pk", "410");
            operatorMap.put("bn", "528");
            operatorMap.put("tn", "605");
            operatorMap.put("ga", "628");
            operatorMap.put("pe", "716");
            operatorMap.put("ro", "226");
            operatorMap.put("my", "502");
            operatorMap.put("tg", "615");
            operatorMap.put("na", "649");
            operatorMap.put("tj", "436");
            operatorMap.put("tv", null);
            operatorMap.put("by", "257");
            operatorMap.put("sc", "633");
            operatorMap.put("bo", "736");
            operatorMap.put("la", "457");
            operatorMap.put("no", "242");
            operatorMap.put("ki", "545");
            operatorMap.put("za", "655");
            operatorMap.put("pa", "714");
            operatorMap.put("sv", "706");
            operatorMap.put("fj", "542");
            operatorMap.put("af", "412");
            operatorMap.put("sj", null);
            operatorMap.put("ps", "423");
            operatorMap.put("km", "654");
            operatorMap.put("pm", "308");
            operatorMap.put("kw", "419");
            operatorMap.put("lt", "246");
            operatorMap.put("cv", "625");
            operatorMap.put("tk", null);
            operatorMap.put("sn", "608");
            operatorMap.put("lb", "415");
            operatorMap.put("zm", "645");
            operatorMap.put("fi", "244");
            operatorMap.put("cl", "730");
            operatorMap.put("np", "429");
            operatorMap.put("hu", "216");
            operatorMap.put("rw", "635");
            operatorMap.put("cu", "368");
            operatorMap.put("sa", "420");
            operatorMap.put("gl", "290");
            operatorMap.put("dj", "638");
            operatorMap.put("ci", "612");
            operatorMap.put("ad", "213");
            operatorMap.put("me", "297");
            operatorMap.put("ye", "421");
            operatorMap.put("fr", "208");
            operatorMap.put("mw", "650");
            operatorMap.put("az", "400");
            operatorMap.put("hk", "454");
            operatorMap.put("kh", "456");
            operatorMap.put("al", "276");
            operatorMap.put("et", "636");
            operatorMap.put("gw", "632");
            operatorMap.put("nz", "530");
            operatorMap.put("lc", "358");
            operatorMap.put("gg", null);
            operatorMap.put("ae", "424");
            operatorMap.put("mf", null);
            operatorMap.put("ec", "740");
            operatorMap.put("dk", "238");
            operatorMap.put("cg", "629");
            operatorMap.put("mr", "609");
            operatorMap.put("cr", "712");
            operatorMap.put("hm", null);
            operatorMap.put("ng", "621");
            operatorMap.put("um", null);
            operatorMap.put("pf", "547");
            operatorMap.put("aq", null);
            operatorMap.put("gu", "535");
            operatorMap.put("uy", "748");
            operatorMap.put("dm", "366");
            operatorMap.put("ve", "734");
            operatorMap.put("tm", "438");
            operatorMap.put("in", "404");
            operatorMap.put("ar", "722");
            operatorMap.put("bd", "470");
            operatorMap.put("td", "622");
            operatorMap.put("wf", "543");
            operatorMap.put("ky", "346");
            operatorMap.put("vc", "360");
            operatorMap.put("pn", null);
            operatorMap.put("im", null);
            operatorMap.put("se", "240");
            operatorMap.put("cn", "460");
            operatorMap.put("ms", "354");
            operatorMap.put("kz", "401");
            operatorMap.put("mp", "534");
            operatorMap.put("ch", "228");
            operatorMap.put("lu", "270");
            operatorMap.put("er", "657");
            operatorMap.put("ag", "344");
            operatorMap.put("mu", "617");
            operatorMap.put("si", "293");
            operatorMap.put("re", "647");
            // get returns null for an unknown key and for a null value alike; in that case the MCC
            // stays null and OperatorCode receives a null mcc.
            operatorMcc = operatorMap.get(country);
        }

        // Both start null and stay null when no source produced a value or parsing fails.
        Integer intMcc = null;
        Integer intMnc = null;
        if (operatorMcc != null) {
            try {
                // parseInt drops leading zeros, so an MNC of "05" and one of "005" both become 5
                // and cannot be told apart afterwards, while "260" gives 260.
                intMcc = Integer.parseInt(operatorMcc);
            } catch (NumberFormatException ex) {
                // A non-numeric string is logged and leaves this field null without stopping the
                // method; the MNC is parsed on its own below.
                Timber.e("mcc number format exception: = %s", ex.getMessage());
            }
        }
        if (operatorMnc != null) {
            try {
                intMnc = Integer.parseInt(operatorMnc);
            } catch (NumberFormatException ex) {
                Timber.e("mnc number format exception: = %s", ex.getMessage());
            }
        }

        // The fields are set directly, so a null code reaches OperatorCode unchanged.
        OperatorCode op = new OperatorCode();
        op.mcc = intMcc;
        op.mnc = intMnc;
        return op;
    }

}
