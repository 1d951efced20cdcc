// Stand-in for the host platform's HyperLinkClickListener (kd.bos.form.events): hears link clicks in a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
