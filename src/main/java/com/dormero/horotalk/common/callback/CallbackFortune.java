package com.dormero.horotalk.common.callback;

import com.dormero.horotalk.common.domain.FortuneList;
import com.dormero.horotalk.common.domain.HoroSession;

/**
 * Receives the parsed replies of FortuneServiceClient; a failed request gives statuscode -1.
 */
public interface CallbackFortune {

    /**
     * Check statuscode before reading the reply; -1 means the request failed.
     */
    void toggleStatusCallBack(HoroSession horoSession);

    void listFortuneCallBack(FortuneList fortuneList);
}
