/*
 * Describes one failure when assigning licenses: the error type tells whether id and name refer to
 * a group or to a user, and errorReason holds the message.
 */
package kd.bos.license.api.bean;

/**
 * 分配许可的错误：分组站点不足，或某个用户不能分配
 */
public class LicenseError {
    public enum LicenseErrorType {
        GROUP, USER
    }

    private final LicenseErrorType errorType;
    private final Long id;
    private final String name;
    private final String errorReason;

    public LicenseError(LicenseErrorType errorType, Long id, String name, String errorReason) {
        this.errorType = errorType;
        this.id = id;
        this.name = name;
        this.errorReason = errorReason;
    }

    public LicenseErrorType getErrorType() {
        return errorType;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getErrorReason() {
        return errorReason;
    }

    @Override
    public String toString() {
        // Joins type, name and reason with colons, for example GROUP:Sales:no seats left; the id
        // is not included.
        return errorType + ":" + name + ":" + errorReason;
    }
}
