package com.pririmex.digital;

interface RumService {

    /**
     * Mapped to the /rum/global path; its result type is Void, so it carries no value.
     */
    @jb.o_2("/rum/global")
    gb.b_2<Void> postGlobalRum(@jb.a_2 RumPayload rumPayload);
}
