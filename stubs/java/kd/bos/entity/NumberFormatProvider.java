// Stand-in for the host platform: number formats used when a report is exported.
package kd.bos.entity;

public class NumberFormatProvider {
}
