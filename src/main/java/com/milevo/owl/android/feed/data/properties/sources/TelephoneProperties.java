/*
 * Collects telephony details of the device through the system TelephonyManager into one _telephone
 * holder and hands that holder to a Retriever.PropertyCallback. The constructor creates the holder
 * and looks up the manager from the context kept by BaseProperties, so it must run before
 * retrieve. Each retrieve call overwrites fields of the same holder in place. Fields it skips,
 * because the SIM is not ready or READ_PHONE_STATE is denied, keep their earlier values or stay
 * null. toString serializes that holder to JSON, and checkUnGrantedPermission reports the one
 * permission the identity fields need.
 */
package com.milevo.owl.android.feed.data.properties.sources;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milevo.owl.android.feed.data.properties.BaseProperties;
import com.milevo.owl.android.feed.data.properties.Retriever;

public class TelephoneProperties extends BaseProperties {

    // 디바이스 정보와 관련된 멤버변수
    private _telephone telephone;
    /**
     * Obtained once in the constructor and reused by every retrieve call, which uses it without a
     * null check.
     */
    TelephonyManager tm;

    /**
     * familyMember Properties 정보와 함께 보낼 디바이스 정보에 담을 데이터
     */
    public class _telephone {

        /**
         * Filled only by retrieve; until then every field is null, which the getters turn into ""
         * but toString prints as null.
         */
        private String phone_type;              // 디바이스 전화 타입 : gsm, cdma, sip, none
        private String radio_type;              // 디바이스 무선 통신 상태 : EDGE, cdma, umts, etc
        private String mcc;                     // 국가별 Mobile Country Codes (MCC)
        private String mnc;                     // 통신사별 Mobile Network Codes (MNC)

        private String sim_country_iso;         // SIM이 속한 국가 코드
        private String network_country_iso;     // 네트워크를 연결한 국가 코드
        private String network_operator_name;   // 네트워크 운영 사업자 이름

        private String sim_operator;            // 현재 SIM 운영 사업자
        private String sim_operator_name;       // 현재 SIM 운영 사업자 이름

        private String phone_number;            // 전화 번호
        private String imei;                    // IMEI (International Mobile Equipment Identity)
        private String imsi;                    // IMSI (International Mobile Subscriber Identity)
        private String sim_serial;              // SIM 일련번호
        private String voice_mail;              // 음성사서함 번호

        /**
         * Each getter maps both null and the empty string to "", so callers never see null; the
         * same pattern repeats for every field below.
         */
        public String getPhone_type() {
            return phone_type != null && phone_type.length() != 0? phone_type : "";
        }

        public String getRadio_type() {
            return radio_type != null && radio_type.length() != 0? radio_type : "";
        }

        public String getMcc() {
            return mcc != null && mcc.length() != 0? mcc : "";
        }

        public String getMnc() {
            return mnc != null && mnc.length() != 0? mnc : "";
        }

        public String getSim_country_iso() {
            return sim_country_iso != null && sim_country_iso.length() != 0? sim_country_iso : "";
        }

        public String getNetwork_country_iso() {
            return network_country_iso != null && network_country_iso.length() != 0? network_country_iso : "";
        }

        public String getNetwork_operator_name() {
            return network_operator_name != null && network_operator_name.length() != 0? network_operator_name : "";
        }

        public String getSim_operator() {
            return sim_operator != null && sim_operator.length() != 0? sim_operator : "";
        }

        public String getSim_operator_name() {
            return sim_operator_name != null && sim_operator_name.length() != 0? sim_operator_name : "";
        }

        public String getPhone_number() {
            return phone_number != null && phone_number.length() != 0? phone_number : "";
        }

        public String getImei() {
            return imei != null && imei.length() != 0? imei : "";
        }

        public String getImsi() {
            return imsi != null && imsi.length() != 0? imsi : "";
        }

        public String getSim_serial() {
            return sim_serial != null && sim_serial.length() != 0? sim_serial : "";
        }

        public String getVoice_mail() {
            return voice_mail != null && voice_mail.length() != 0? voice_mail : "";
        }
    }

    /**
     * Calls super first because ctx, used here to look up the telephony service, is expected to be
     * set by BaseProperties.
     */
    public TelephoneProperties(@NonNull Context context) {
        super(context);
        this.telephone = new _telephone();
        this.tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Does nothing, so values collected by an earlier retrieve stay in the holder.
     */
    @Override
    public void reset() {
    }

    /**
     * Runs synchronously on the caller's thread and invokes the callback once, after all fields
     * are written, passing the shared holder rather than a new object.
     */
    @Override
    public void retrieve(Retriever.PropertyCallback callback) {

        // Phone Type
        int phoneType = tm.getPhoneType();
        // Codes not listed fall to "none", the same label as PHONE_TYPE_NONE, so the output does
        // not distinguish an unknown type from no phone radio.
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                telephone.phone_type = "none";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                telephone.phone_type = "gsm";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                telephone.phone_type = "cdma";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                telephone.phone_type = "sip";
                break;
            default:
                telephone.phone_type = "none";
                break;
        }

        // Network Type (Radio Type)
        int radioType = tm.getNetworkType();
        // Each label is the lower-case form of the constant's name; network types absent from this
        // list are reported as "none", the same as NETWORK_TYPE_UNKNOWN.
        switch (radioType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                telephone.radio_type = "none";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                telephone.radio_type = "edge";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                telephone.radio_type = "gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                telephone.radio_type = "umts";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                telephone.radio_type = "cdma";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                telephone.radio_type = "evdo_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                telephone.radio_type = "evdo_a";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                telephone.radio_type = "1xrtt";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                telephone.radio_type = "hsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                telephone.radio_type = "hsupa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                telephone.radio_type = "hspa";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                telephone.radio_type = "hspap";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                telephone.radio_type = "iden";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                telephone.radio_type = "evdo_b";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                telephone.radio_type = "lte";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                telephone.radio_type = "ehrpd";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                telephone.radio_type = "gsm";
                break;
            default:
                telephone.radio_type = "none";
                break;
        }

        // Network Operator
        String networkOperator = tm.getNetworkOperator();
        // The operator string is the MCC followed by the MNC, and the MCC is three digits. For
        // example "45005" gives mcc "450" and mnc "05", and substring(3) keeps a two- or
        // three-digit MNC whole. Null or empty input stores "unknown" in both fields.
        if (networkOperator != null && networkOperator.length() != 0) {
            telephone.mcc = networkOperator.substring(0, 3);
            telephone.mnc = networkOperator.substring(3);
        } else {
            telephone.mcc = "unknown";
            telephone.mnc = "unknown";
        }

        telephone.sim_country_iso = tm.getSimCountryIso();
        telephone.network_country_iso = tm.getNetworkCountryIso();

        // Network Operator Name
        telephone.network_operator_name = tm.getNetworkOperatorName();

        // SIM Operator & SIM Operator Name
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Read only when the SIM state is READY; otherwise these two fields keep any previous
            // value or stay null.
            telephone.sim_operator = tm.getSimOperator();
            telephone.sim_operator_name = tm.getSimOperatorName();
        }

        // Permission granted case
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            // These identity reads need READ_PHONE_STATE, so they run only inside the granted
            // branch; without it these fields keep earlier values or stay null.
            telephone.phone_number = tm.getLine1Number();
            telephone.imei = tm.getDeviceId();
            telephone.imsi = tm.getSubscriberId();

            telephone.sim_serial = tm.getSimSerialNumber();

            telephone.voice_mail = tm.getVoiceMailNumber();

        }

        // Passes the same _telephone instance on every call, so a later retrieve changes an object
        // that was already handed to earlier callbacks.
        callback.onComplete(telephone);
    }

    @Override
    public void checkUnGrantedPermission() {

        // Adds READ_PHONE_STATE to the inherited ungrantedPermissions collection only when it is
        // not granted.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ungrantedPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
    }

    @Override
    public String toString() {

        // serializeNulls makes unset fields appear as JSON null. Gson reads the fields directly,
        // so the getters' "" substitution does not apply here.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .create();

        return gson.toJson(telephone);
    }
}
