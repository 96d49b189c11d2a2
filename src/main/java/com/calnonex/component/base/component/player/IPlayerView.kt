/*
 * Empty marker interface: it declares no members for player views to implement.
 */
package com.calnonex.component.base.component.player

interface IPlayerView
