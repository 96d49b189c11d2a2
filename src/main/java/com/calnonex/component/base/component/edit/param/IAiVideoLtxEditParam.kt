/*
 * Adds no members; names the IBaseEditParam saved state for the AiVideoLtx edit.
 */
package com.calnonex.component.base.component.edit.param

interface IAiVideoLtxEditParam : IBaseEditParam
