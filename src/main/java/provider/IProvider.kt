package provider

/** A service of the router (degrade, pretreatment, JSON, interceptor service). */
interface IProvider
