// Stand-in for the host platform's JoinType (kd.bos.algo).
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
