/*
 * Adds no members; names the IBaseEditParam saved state of a face fusion edit.
 */
package com.calnonex.component.base.component.edit.param

interface ITencentFaceFusionEditParam : IBaseEditParam
