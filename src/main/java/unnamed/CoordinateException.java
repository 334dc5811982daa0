/*
 * Checked exception type with no members beyond its serial version ID.
 */
package unnamed;

/**
 * <p> 坐标解析异常 </p>
 */
public class CoordinateException extends Exception {

    private static final long serialVersionUID = -8102943908708770588L;

}
