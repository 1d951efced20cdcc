// Stand-in for the host platform's ItemClickListener (kd.bos.form.control.events): hears toolbar clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent event);
}
