package com.calnonex.component.base.component.static_edit

interface IParamEditCallback {
    /**
     * @param actionType :编辑error的操作行为
     * @param melleZaError ：编辑error的code与message
     * */
    fun editError(actionType: ActionType, melleZaError: MelleZaError)
    /**
     * Editing and saving finish separately, each with its own hook.
     */
    fun finishEdit()
    fun finishSave()
}
