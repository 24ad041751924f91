// Stand-in for the host platform's error level (plain in-memory replacement, not the real API).
package kd.bos.entity.validate;

/**
 * How grave an operation error is.
 */
public enum ErrorLevel {
    Error
}
