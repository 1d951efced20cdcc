// Stand-in for the host platform's Log (kd.bos.logging).
package kd.bos.logging;

public interface Log {
    void info(String message);
}
