/*
 * Holds the phone screen's list state and fills it with TV channels or radio items fetched through
 * a domain-rotating API caller. Callers pick a ContentMode with setMode, then call
 * getResponseFromApi or getRadioFromApi. Each of these sets a loading state, pauses in
 * viewModelScope, and hands a callback object to the caller. The callbacks copy a new MainState
 * into one shared MutableStateFlow. Each write made by a fetch is skipped unless the mode still
 * matches that fetch, so switching modes mid-request keeps the other mode's results off the
 * screen.
 */
package com.yourcompany.beautyservice

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorsaren.core.models.Channel
import com.dorsaren.core.models.ChannelsItem
import com.dorsaren.core.models.toChannel
import com.dorsaren.core.network.DomainRotationApiCaller
import com.dorsaren.core.utils.LogCollector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

class PhoneMainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Immutable snapshot of the screen that is changed only by building a new instance with copy.
     * StateFlow does not re-emit a copy that equals the current value. items holds converted
     * Channel objects for whichever mode last succeeded, while currentDomain and domainSwitchInfo
     * describe domain rotation progress.
     */
    data class MainState(
        val items: ArrayList<Channel> = ArrayList(),
        val selectedIndex: Int = 0,
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val currentDomain: String? = null,
        val domainSwitchInfo: String? = null,
        val mode: ContentMode = ContentMode.TV
    )

    /**
     * Each fetch callback compares the current value of this against its own mode before writing
     * state.
     */
    enum class ContentMode { 
        TV, RADIO 
    }

    /**
     * Single source of truth; every update replaces the whole MainState rather than mutating
     * fields.
     */
    private val _state = MutableStateFlow(MainState())
    /**
     * Read-only view handed to the UI, so outside code cannot assign new values.
     */
    val state: StateFlow<MainState>
        get() = _state.asStateFlow()

    // Fetches content while rotating through backup domains on failure
    private val domainRotationApiCaller = DomainRotationApiCaller(application.applicationContext)
    /**
     * Used only by sendDebugLogs.
     */
    private val logCollector = LogCollector(application.applicationContext)

    /**
     * Stores the index without checking it against items, and later fetches replace items but
     * leave selectedIndex as it is.
     */
    fun selectItem(position: Int) {
        _state.value = state.value.copy(selectedIndex = position)
    }

    /**
     * Changes mode without starting a fetch or clearing items, so the caller must follow with the
     * matching fetch method. Any in-flight request of the old mode then stops writing state.
     */
    fun setMode(mode: ContentMode) {
        _state.value = _state.value.copy(mode = mode)
    }

    /**
     * Reruns only the TV fetch; radio retries must call getRadioFromApi.
     */
    fun retryApiCall() {
        Log.d("PhoneMainViewModel", "Retrying API call...")
        getResponseFromApi()
    }
    
    fun sendDebugLogs() {
        Log.d("PhoneMainViewModel", "=== SENDING DEBUG LOGS ===")
        // Runs in viewModelScope, so it ends with the ViewModel; a failure is only logged and
        // never reaches state.
        viewModelScope.launch {
            try {
                logCollector.collectAndSendLogs()
                Log.d("PhoneMainViewModel", "Debug logs sent successfully")
            } catch (e: Exception) {
                Log.e("PhoneMainViewModel", "Failed to send debug logs", e)
            }
        }
    }

    fun getResponseFromApi() {
        Log.d("PhoneMainViewModel", "=== STARTING DOMAIN ROTATION API CALL (Phone) ===")
        Log.d("PhoneMainViewModel", "Fetching channels with automatic domain rotation...")
        Log.d("PhoneMainViewModel", "Current thread: ${Thread.currentThread().name}")
        
        // Set loading state immediately to show loading animation
        if (_state.value.mode == ContentMode.TV) {
            // Clears the old error and switch text so a retry shows no stale messages. In RADIO
            // mode this step is skipped, but the request below still runs.
            _state.value = _state.value.copy(
                isLoading = true,
                errorMessage = null,
                domainSwitchInfo = null
            )
        }
        Log.d("PhoneMainViewModel", "Loading state set to true")
        
        viewModelScope.launch {
            try {
                // Add a delay to show the loading animation
                Log.d("PhoneMainViewModel", "Adding 2-second delay to show loading state...")
                // The request starts only after this pause, so loading stays visible at least two
                // seconds even when the first domain answers at once.
                delay(2000)
                
                // One callback object per fetch; the caller reports domain changes through
                // onDomainSwitch and results through onSuccess or onFailure.
                val apiCallback = object : DomainRotationApiCaller.ApiCallback {
                    override fun onSuccess(response: Response<List<ChannelsItem>>, workingDomain: String) {
                        // Only update UI if we're still in TV mode
                        if (_state.value.mode == ContentMode.TV) {
                        Log.d("PhoneMainViewModel", "=== API SUCCESS (Phone) ===")
                        Log.d("PhoneMainViewModel", "Working domain: $workingDomain")
                        Log.d("PhoneMainViewModel", "Status Code: ${response.code()}")
                        
                        // Retrofit's body() can be null, for example for a non-2xx response. That
                        // case becomes an empty-response error that still records the working
                        // domain.
                        val responseBody = response.body()
                        if (responseBody != null) {
                            Log.d("PhoneMainViewModel", "Successfully parsed ${responseBody.size} channels")
                            // An empty list is not treated as an error: items becomes empty and
                            // isLoading false.
                            if (responseBody.isEmpty()) {
                                Log.w("PhoneMainViewModel", "Response body is empty! No channels received.")
                            }
                            responseBody.forEachIndexed { index, channel ->
                                Log.d("PhoneMainViewModel", "Channel $index: ${channel.title}")
                            }
                            
                            // Wrapped in ArrayList because MainState.items is declared as
                            // ArrayList rather than List.
                            val convertedItems = ArrayList(responseBody.map { channelsItem ->
                                channelsItem.toChannel()
                            })
                            _state.value = _state.value.copy(
                                items = convertedItems,
                                isLoading = false,
                                errorMessage = null,
                                currentDomain = workingDomain,
                                domainSwitchInfo = "Connected to: $workingDomain"
                            )
                            Log.d("PhoneMainViewModel", "UI state updated with ${responseBody.size} channels from $workingDomain")
                        } else {
                            Log.e("PhoneMainViewModel", "Response body is null despite successful response!")
                            _state.value = _state.value.copy(
                                isLoading = false,
                                errorMessage = "Empty response from server",
                                currentDomain = workingDomain
                            )
                        }
                        }
                    }
                    
                    override fun onFailure(error: String, exhaustedAllDomains: Boolean) {
                        // Only update UI if we're still in TV mode
                        if (_state.value.mode == ContentMode.TV) {
                        Log.e("PhoneMainViewModel", "=== API FAILURE (Phone) ===")
                        Log.e("PhoneMainViewModel", "Error: $error")
                        Log.e("PhoneMainViewModel", "Exhausted all domains: $exhaustedAllDomains")
                        
                        // When every domain has failed, the caller's error text is replaced by a
                        // user-facing hint; otherwise it is shown as is.
                        val errorMessage = if (exhaustedAllDomains) {
                            "All backup domains failed. Please check your internet connection or try again later."
                        } else {
                            error
                        }
                        
                        // items and currentDomain keep their previous values, so an earlier list
                        // stays on screen next to the error. domainSwitchInfo is cleared unless
                        // all domains failed.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            errorMessage = errorMessage,
                            domainSwitchInfo = if (exhaustedAllDomains) "All domains failed" else null
                        )
                        Log.e("PhoneMainViewModel", "Error state updated in UI")
                        }
                    }
                    
                    // Logging happens in either mode; only the state write below is guarded.
                    override fun onDomainSwitch(fromDomain: String, toDomain: String, remainingDomains: Int) {
                        Log.d("PhoneMainViewModel", "=== DOMAIN SWITCH (Phone) ===")
                        Log.d("PhoneMainViewModel", "Switching: $fromDomain → $toDomain")
                        Log.d("PhoneMainViewModel", "Remaining domains: $remainingDomains")
                        
                        // Only update UI if we're still in TV mode
                        if (_state.value.mode == ContentMode.TV) {
                        _state.value = _state.value.copy(
                            domainSwitchInfo = "Trying: $toDomain ($remainingDomains remaining)"
                        )
                        }
                    }
                }
                
                // Anything thrown while this call or the delay above runs is caught below and
                // shown as an initialization error.
                domainRotationApiCaller.getChannelsWithDomainRotation(apiCallback)
                
            } catch (e: Exception) {
                Log.e("PhoneMainViewModel", "Exception in domain rotation API call", e)
                // Same mode guard as the callbacks, so a failure after switching to RADIO leaves
                // the radio state untouched.
                if (_state.value.mode == ContentMode.TV) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to initialize API call: ${e.message}"
                )
                }
            }
        }
    }

    // Same flow for radio, reusing the domain rotation logic
    fun getRadioFromApi() {
        // Mirrors getResponseFromApi with RADIO as the guard, a shorter pause, less logging and a
        // different failure message.
        Log.d("PhoneMainViewModel", "=== STARTING DOMAIN ROTATION API CALL (Radio) ===")
        
        // Set loading state immediately for radio too
        if (_state.value.mode == ContentMode.RADIO) {
            // Only the radio mode shows this loading state; in TV mode the request still runs but
            // every write below is skipped.
            _state.value = _state.value.copy(
                isLoading = true,
                errorMessage = null,
                domainSwitchInfo = null
            )
        }
        
        viewModelScope.launch {
            try {
                // One-second pause before the request, half the TV path's wait.
                delay(1000)
                
                val apiCallback = object : DomainRotationApiCaller.ApiCallback {
                    override fun onSuccess(response: Response<List<ChannelsItem>>, workingDomain: String) {
                        // Only update UI if we're still in RADIO mode
                        if (_state.value.mode == ContentMode.RADIO) {
                        // Same null-body handling as the TV path: a null body keeps the old items
                        // and reports an empty-response error.
                        val responseBody = response.body()
                        if (responseBody != null) {
                            val convertedItems = ArrayList(responseBody.map { channelsItem ->
                                channelsItem.toChannel()
                            })
                            _state.value = _state.value.copy(
                                items = convertedItems,
                                isLoading = false,
                                errorMessage = null,
                                currentDomain = workingDomain,
                                domainSwitchInfo = "Connected to: $workingDomain"
                            )
                        } else {
                            _state.value = _state.value.copy(
                                isLoading = false,
                                errorMessage = "Empty response from server",
                                currentDomain = workingDomain
                            )
                        }
                        }
                    }
                    
                    override fun onFailure(error: String, exhaustedAllDomains: Boolean) {
                        // Only update UI if we're still in RADIO mode
                        if (_state.value.mode == ContentMode.RADIO) {
                        // Unlike the TV path, the raw error is shown even when exhaustedAllDomains
                        // is true; only domainSwitchInfo marks that case.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            errorMessage = error,
                            domainSwitchInfo = if (exhaustedAllDomains) "All domains failed" else null
                        )
                        }
                    }
                    
                    override fun onDomainSwitch(fromDomain: String, toDomain: String, remainingDomains: Int) {
                        // Only update UI if we're still in RADIO mode
                        if (_state.value.mode == ContentMode.RADIO) {
                        // Progress text uses the same "Trying: … (n remaining)" format as the TV
                        // path.
                        _state.value = _state.value.copy(
                            domainSwitchInfo = "Trying: $toDomain ($remainingDomains remaining)"
                        )
                        }
                    }
                }
                
                // Use the domain rotation API caller for radio too
                domainRotationApiCaller.getRadioWithDomainRotation(apiCallback)
                
            } catch (e: Exception) {
                // Only update UI if we're still in RADIO mode
                if (_state.value.mode == ContentMode.RADIO) {
                // Unlike the TV path, the exception is not logged here; its message reaches the
                // user only through errorMessage.
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to initialize API call: ${e.message}"
                )
                }
            }
        }
    }
}
