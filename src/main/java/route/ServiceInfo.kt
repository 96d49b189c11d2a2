package route

/** A registered router service: the class that implements it. */
class ServiceInfo(val serviceClass: Class<*>)
