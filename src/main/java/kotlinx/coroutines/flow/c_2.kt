package kotlinx.coroutines.flow

/** The read-only form of a state flow that the view models hand out (their MutableStateFlow). */
typealias c_2<T> = StateFlow<T>
