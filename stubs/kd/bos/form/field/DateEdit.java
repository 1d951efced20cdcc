// Stand-in for the host platform's DateEdit (kd.bos.form.field): a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
    private Date maxDate;

    public DateEdit(String key) {
        super(key);
    }

    public void setMaxDate(Date maxDate) {
        // Only stored here; the platform also applies it to the client.
        this.maxDate = maxDate;
    }
}
