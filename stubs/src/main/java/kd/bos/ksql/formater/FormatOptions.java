// Stand-in for the host platform's KSQL formatting options; the translator here takes none.
package kd.bos.ksql.formater;

public class FormatOptions {
}
