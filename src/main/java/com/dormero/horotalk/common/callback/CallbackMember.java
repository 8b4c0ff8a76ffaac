package com.dormero.horotalk.common.callback;

import com.dormero.horotalk.common.domain.Response;

/**
 * Receives the parsed replies of MemberServiceClient; a failed request gives statuscode -1.
 */
public interface CallbackMember {

    /**
     * Reply to the avatar change; statuscode -1 means the request failed.
     */
    void modifyAvatarCallBack(Response response);
}
