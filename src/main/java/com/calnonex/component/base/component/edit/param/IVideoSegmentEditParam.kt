package com.calnonex.component.base.component.edit.param

interface IVideoSegmentEditParam : IBaseEditParam {
    /**
     * It is redeclared from IBaseEditParam; overriding a var must keep the exact type, String.
     */
    override var videoSegmentP2_1Path: String
}
