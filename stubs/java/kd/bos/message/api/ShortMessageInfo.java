// Stand-in for the host platform: a text message to send (country code, phones, signature, text).
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
    private String countryCode;
    private List<String> phone;
    private String signature;
    private String message;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
