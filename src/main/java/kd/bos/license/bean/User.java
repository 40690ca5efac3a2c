/*
 * Immutable user record: every field is final and set once by the constructor, with getters only.
 * enable and forbidden are independent flags, so both can be true at once.
 */
package kd.bos.license.bean;

/**
 * 用户
 */
public class User {

    private final Long userId;
    private final String number;
    private final String name;
    private final String userName;
    private final String phone;
    private final String email;
    private final boolean enable;
    private final boolean forbidden;

    /**
     * name comes before userName and phone before email; swapping two String arguments still
     * compiles.
     */
    public User(Long userId, String number, String name, String userName, String phone, String email, boolean enable,
            boolean forbidden) {
        this.userId = userId;
        this.number = number;
        this.name = name;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.enable = enable;
        this.forbidden = forbidden;
    }

    public Long getUserId() {
        return userId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isForbidden() {
        return forbidden;
    }
}
