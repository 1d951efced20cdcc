// Replacement for the treasury common library's TmcBizException: a business error raised with an error code.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
