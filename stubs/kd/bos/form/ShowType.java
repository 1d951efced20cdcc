// Stand-in for the host platform's ShowType (kd.bos.form): where a form opens.
package kd.bos.form;

public enum ShowType {
    /**
     * Only MainNewTabPage here; the platform's enum also has Modal and others.
     */
    MainNewTabPage
}
