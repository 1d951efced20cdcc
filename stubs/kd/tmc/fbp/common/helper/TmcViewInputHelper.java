// Replacement for the treasury common library's TmcViewInputHelper: required-field checks and quiet value setting.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    private TmcViewInputHelper() {
    }

    /**
     * True when every key has a value; otherwise shows a tip naming the first empty field and returns false.
     * The flag is not used (every caller passes false).
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0",
                        "tmc-fbp-common", key));
                return false;
            }
        }
        return true;
    }

    /** Sets the value without firing propertyChanged. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        formModel.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            formModel.endInit();
        }
    }

    /** Sets the value without firing propertyChanged and refreshes the field on the view. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value);
        view.updateView(key);
    }
}
