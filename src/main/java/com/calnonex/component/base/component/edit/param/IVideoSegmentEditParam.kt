package com.calnonex.component.base.component.edit.param

/**
 * The edit state of a video segment layer: its p2_1 result is the segmented video's frame
 * (videoSegmentP2_1Path).
 */
interface IVideoSegmentEditParam : IBaseEditParam
