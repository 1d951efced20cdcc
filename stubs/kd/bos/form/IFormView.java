// Stand-in for the host platform's IFormView (kd.bos.form): an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    /** The control with this key, or null. */
    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    void updateView(String key);
}
