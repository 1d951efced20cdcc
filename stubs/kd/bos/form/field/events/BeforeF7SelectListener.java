// Stand-in for the host platform's BeforeF7SelectListener (kd.bos.form.field.events): hears F7 list openings.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
