/*
 * Adds no members; names the IBaseEditParam saved state of a live portrait edit.
 */
package com.calnonex.component.base.component.edit.param

interface ILivePortraitEditParam : IBaseEditParam
