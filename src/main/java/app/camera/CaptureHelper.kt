/*
 * Provides one multipurpose helper class whose behaviour depends on the integer `kind` fixed by
 * the constructor that built it. The two untyped slots, `primary` and `secondary`, hold that
 * kind's collaborators. Each method casts those slots to the types it needs, so a method only
 * works on an instance built by the matching constructor; on any other it fails with a
 * ClassCastException. The methods cover camera2 device opening, zoom requests, stream-spec
 * resolution, key-event forwarding, location-update registration, event-store loading and
 * transport backend lookup. The slots are the only shared state; `setHandler`, `onCancel` and
 * `getBackendFactory` rewrite them after construction.
 */
package app.camera

import adapters.NodeRef
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.SessionConfiguration
import android.os.BaseBundle
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Trace
import android.util.Log
import android.util.LongSparseArray
import android.util.Range
import android.util.Size
import android.view.KeyEvent

import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk

import api.ListenerKey
import api.RemoteCall
import backends.TransportBackends
import base.EventBuilder
import base.StoreHolder
import binder.BinderProxy
import callbacks.CallbackTask
import camerainternal.AttachedSurface
import camerainternal.CameraDetails
import camerainternal.CameraSettings
import camerainternal.ConfigFactory
import camerainternal.ResponseCallback
import camerainternal.SizeDefinition
import camerainternal.SpecResult
import camerainternal.StreamSettings
import camerainternal.TaskRunnable
import camerainternal.UseCaseOptions
import channels.Sink
import checks.Checks

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.location.LocationRequest

import compat.CameraIdNames
import core.CameraUseCase
import core.ChannelBridge
import core.ListenerHolder
import core.ProcessorRef
import core.RangeProfile
import cursors.MetadataReader
import devices.CameraThreads
import dispatch.Scheduler
import dualprocessing.DualSurfaceProcessor
import engine.EngineComponent
import engine.ErrorSink
import executors.HandlerExecutor
import features.Feature
import flowsource.SourceFlow
import fonts.TypefaceResult
import futures.FrameCallback
import geometry.Sizes
import guard.CriticalSection
import highspeed.HighSpeedResolver

import io.flutter.embedding.engine.FlutterJNI

import inject.ServiceProvider
import jobs.JobSource
import jobs.PendingResult

import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

import keyboard.KeyResponder
import keychannel.KeyEventChannel
import keys.CharacterCombiner
import listeners.FailureNotifier
import listeners.ListenerHandle
import loader.EngineLoader
import location.ListenerTransport
import location.LocationClient
import location.LocationService
import location.ParcelWriter
import location.RegistrationRequest
import location.RequestSpec
import location.StatusCallback
import location.TypefaceCallback
import location.UpdateCallback
import location.UpdateRequest
import logging.Logger
import messaging.Messenger
import messaging.StreamChannel
import messaging.StreamListener
import messaging.StreamSink
import pipe.CameraProperties
import pipe.CatchAction
import pipe.CheckingMethod
import pipe.CombinationRegistry
import pipe.ReplyAdapter
import pipe.SpecQuery
import pipe.SurfaceCombination
import plugin.ReplyHandler
import processing.OutputSpec
import processing.SurfaceOutput
import processing.SurfaceProcessor
import providers.InstanceFactory
import quirks.DeviceQuirks
import refs.ValueRef
import selectors.ConfigSelector
import session.CameraMetadataHolder
import session.CaptureSessionWrapper
import session.Priority
import session.RequestControl
import session.SessionState
import sessioncallbacks.CallbackList
import shared.ScannerInit
import shared.ScannerOptions
import shared.StateFlows
import shared.Targets
import shared.UseCaseTraits
import sources.Upstream
import specs.ConfigPair
import specs.ConfigResolver
import specs.SizeFilter
import specs.SpecResolution
import stabilization.StabilizationMode
import storage.EventRecord
import storage.EventStore
import storage.MetadataEntry
import storage.StoreFunction
import streams.DistinctCollector
import streams.EventCollector
import streams.EventFlow
import streams.FlowErrors
import streams.ForwardingCollector
import streams.KeySelector
import streamsharing.SharedStream
import tasks.TaskSource
import threads.PoolThreadFactory
import transport.SendContext
import vision.TaskHandler
import vision.VisionInit
import zoom.ZoomControl

/**
 * Implements several unrelated interfaces at once, so one class can act as provider, flow, key
 * responder, stream listener, store function, frame callback and zoom control; which of these
 * works on an instance is decided by its `kind` and its slot contents.
 */
class CaptureHelper : InstanceProvider, EventFlow, RemoteCall, KeyResponder, StreamListener, CriticalSection,
    StoreFunction, FrameCallback, ZoomControl {

    /**
     * Selects the branch taken in `when`/`if` dispatches such as `handleFrame`, `handleFailure`
     * and `collectOnce`; it is set once by a constructor and never changes.
     */
    val kind: Int
    /**
     * First collaborator slot; its type depends on `kind`, for example SharedPreferences for kind
     * 0, a KeyEventChannel for kind 24, or the stream sink while an event stream is listening.
     */
    var primary: Any? = null
    /**
     * Second collaborator slot; for the backend-lookup instance it starts null and is replaced by
     * the cached name-to-class map on the first `getBackendFactory` call.
     */
    var secondary: Any? = null

    /**
     * Builds the fixed slot contents for kinds 19, 20, 25, 26 and 27; every other kind falls into
     * the last branch and gets two device quirks.
     */
    constructor(kind: Int) {
        this.kind = kind
       // Kind 25 is tested before the `when`, so it gets a LongSparseArray and a PriorityQueue
       // instead of any branch below.
       if (kind != 25) {
           when (kind) {
               19 -> {
                   primary = CaptureSessionWrapper()
                   secondary = StateFlows.of(emptyList<Any?>())
               }

               // Kind 20 nests a kind-19 helper in `secondary`, so it carries its own
               // CaptureSessionWrapper and empty state flow, next to a SessionState whose sessions
               // flow starts empty.
               20 -> {
                   primary = SessionState().apply {
                       sessions = StateFlows.of(emptyList<Any?>())
                   }
                   secondary = CaptureHelper(19)
               }

               26 -> {
                   primary = emptySet<Any?>()
                   secondary = emptyMap<Any?, Any?>()
               }

               27 -> {
                   primary = ReentrantLock()
                   secondary = LinkedHashMap<Any, Any>()
               }

               else -> {
                   primary = DeviceQuirks.instance.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                   secondary = DeviceQuirks.instance.get(PreviewGreenTintQuirk::class.java)
               }
           }
       } else {
        primary = LongSparseArray<Any?>()
           secondary = PriorityQueue<Any?>()
       }
    }

    /**
     * Sets only `kind` and leaves both slots null; `getSharedInstance` uses it and then fills
     * `primary` and `secondary` itself.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Wraps a single value in `primary`; `secondary` is explicitly cleared, so methods that need
     * the second slot cannot be used on such an instance.
     */
    constructor(value: Any?, kind: Int) {
        this.kind = kind
        secondary = null
        primary = value
    }

    /**
     * Stores the output spec in `primary` and the processor reference in `secondary`.
     * `handleFailure` reads the spec's target and `handleFrame` reads the processor.
     */
    constructor(target: Any?, outputSpec: OutputSpec, kind: Int) {
        this.kind = kind
        secondary = target
        primary = outputSpec
    }

    /**
     * Kind 10 holds an EventBuilder with scanner options 0 and triggers the scanner's one-time
     * setup before the instance is used; `create()` builds instances this way.
     */
    constructor(builder: EventBuilder) {
        kind = 10
        secondary = ScannerOptions(0)
        primary = builder
        ScannerInit.ensure()
    }

    /**
     * Kind 11 is the task-handler counterpart of kind 10, with scanner options 1 and the vision
     * setup step instead of the scanner one.
     */
    constructor(handler: TaskHandler) {
        kind = 11
        secondary = ScannerOptions(1)
        primary = handler
        VisionInit.ensure()
    }

    /**
     * Kind 12 opens an event stream channel and registers itself as its handler; from then on
     * `setHandler` and `onCancel` move the sink in and out of `primary`.
     */
    constructor(messenger: Messenger) {
        kind = 12
        val channel = StreamChannel(messenger, "dev.example.mobile_scanner/scanner/event", 0)
        secondary = channel
        channel.setStreamHandler(this)
    }

    /**
     * Kind 0 opens two private preference files: one scoped by `name` and one shared.
     * `getStringPref` reads them in that order.
     */
    constructor(context: Context, name: String) {
        kind = 0
        primary = context.getSharedPreferences("FlutterSecureStorageConfiguration:$name", Context.MODE_PRIVATE)
        secondary = context.getSharedPreferences("FlutterSecureStorageConfiguration", Context.MODE_PRIVATE)
    }

    /**
     * Kind 24 pairs the key event channel with a fresh CharacterCombiner, so combining-character
     * state persists across successive key events on this instance.
     */
    constructor(keyChannel: KeyEventChannel) {
        kind = 24
        secondary = CharacterCombiner()
        primary = keyChannel
    }

    /**
     * Generic constructor used where the caller supplies both slots directly, for example the
     * kind-17 store function built in `queryPendingEvents`.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        primary = first
        secondary = second
    }

    /**
     * Kind 28 keeps a provider of the CameraManager plus the camera threads used by
     * `openCameraDevice`.
     */
    constructor(managerProvider: ServiceProvider, threads: CameraThreads) {
        kind = 28
        primary = managerProvider
        secondary = threads
    }

    /**
     * Kind 18 pairs a job source with the default scheduler.
     */
    constructor(source: JobSource) {
        kind = 18
        primary = source
        secondary = Scheduler.DEFAULT
    }


    /**
     * Releases or processes a surface output. If the processor is already released the output is
     * closed at once; otherwise a task wrapping the processor and output is queued together with
     * the output's close method. Kind 21 reads the processor through a ProcessorRef and queues
     * TaskRunnable 23, while every other kind goes through a NodeRef and queues TaskRunnable 27.
     */
    override fun handleFrame(value: Any?) {
        if (kind != 21) {
            val output = value as SurfaceOutput
            val processor = (secondary as NodeRef).node
            if (processor.released.get()) {
                output.close()
            } else {
                processor.execute(TaskRunnable(27, processor, output), output::close)
            }
        } else {
            val output = value as SurfaceOutput
            val processor = (secondary as ProcessorRef).processor
            if (processor.released.get()) {
                output.close()
            } else {
                processor.execute(TaskRunnable(23, processor, output), output::close)
            }
        }
    }

    /**
     * Logs a downstream surface failure under a node-specific tag: kind 21 uses
     * "SurfaceProcessorNode", every other kind "DualSurfaceProcessorNode". A cancellation for
     * target 2 is logged only at debug level; any other error or target is a warning that includes
     * the described target.
     */
    override fun handleFailure(error: Throwable) {
        when (kind) {
            21 -> {
                val target = (primary as OutputSpec).target
                if (target == 2 && error is CancellationException) {
                    Logger.debug("SurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    Logger.warn(
                        "SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + Targets.describe(target),
                        error
                    )
                }
            }

            else -> {
                val target = (primary as OutputSpec).target
                if (target == 2 && error is CancellationException) {
                    Logger.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    Logger.warn(
                        "DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + Targets.describe(target),
                        error
                    )
                }
            }
        }
    }

    /**
     * Creates a new TransportBackends on every call from the context held by the instance factory
     * and the bridge produced by the upstream provider; nothing is cached here.
     */
    override fun get(): Any {
        return TransportBackends(
            (primary as InstanceFactory).instance as Context,
            (secondary as Upstream).get() as ChannelBridge
        )
    }

    /**
     * Looks a key up in the name-scoped preferences first and falls back to the shared file only
     * when that returns null. If "k" exists in both, the scoped value wins; if it exists in
     * neither, the result is null.
     */
    fun getStringPref(key: String?): String? {
        val string = (primary as SharedPreferences).getString(key, null)
        if (string != null) {
            return string
        }
        return (secondary as SharedPreferences).getString(key, null)
    }

    /**
     * Routes a font-load result to the callback on the held executor. Status 0 delivers the
     * typeface, which may itself be null; any other status is passed on unchanged to a
     * FailureNotifier.
     */
    fun onFontLoaded(result: TypefaceResult) {
        val executor = secondary as HandlerExecutor
        val callback = primary as TypefaceCallback
        val status = result.status
        if (status == 0) {
            val typeface: Typeface? = result.typeface
            executor.execute(CallbackTask(7, callback, typeface))
            return
        }
        executor.execute(FailureNotifier(callback, status))
    }

    /**
     * Posts the map to the main looper, so the TaskRunnable holding this helper and the map runs
     * on the main thread rather than the caller's thread.
     */
    fun postResult(
        map: Map<*, *>?
    ) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(10, this, map))
    }

    /**
     * Keeps the sink in `primary` while a listener is attached; `arguments` is not used.
     */
    override fun setHandler(arguments: Any?, sink: StreamSink) {
        primary = sink
    }

    /**
     * Dropping the sink here means anything that reads `primary` after cancellation sees null
     * instead of a stale sink.
     */
    override fun onCancel() {
        primary = null
    }

    /**
     * Opens the camera through the CameraManager from the provider, wrapped in a trace section
     * named after the camera id. On API 28 and later the executor overload is used with the camera
     * executor; older versions use the Handler overload. `finally` ends the section even when
     * `openCamera` throws, for example on a missing permission or an invalid id.
     */
    fun openCameraDevice(cameraId: String, callback: CameraDevice.StateCallback) {
        val threads = secondary as CameraThreads
        val manager = (primary as ServiceProvider).get() as CameraManager
        val traceName = CameraIdNames.of(cameraId) + "#openCamera"
        try {
            Trace.beginSection(traceName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val executor = threads.cameraExecutor.value as Executor
                manager.openCamera(cameraId, executor, callback)
            } else {
                manager.openCamera(cameraId, callback, threads.getHandler())
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Clears the pending result and its flag on the response callback before reporting the
     * message, so the callback is idle again by the time the error sink sees the failure.
     */
    fun resetState(message: String) {
        (primary as ResponseCallback).result = null
        (primary as ResponseCallback).pending = false
        (secondary as ErrorSink).report(message)
    }

    /**
     * Fans the configured event out to every registered session callback in list order, always
     * passing the wrapper in `primary` as the session; a null callback list throws from `!!`.
     */
    fun notifyConfigured(id: String) {
        for (configured in ((secondary as CallbackList).callbacks as MutableList<*>?)!!) {
            (configured as CameraCaptureSession.StateCallback).onConfigured(primary as CaptureSessionWrapper)
        }
    }

    /**
     * Same fan-out as `notifyConfigured`, but calls `onClosed` on each callback with the wrapper
     * in `primary`.
     */
    fun notifyClosed(id: String) {
        for (closed in ((secondary as CallbackList).callbacks as MutableList<*>?)!!) {
            (closed as CameraCaptureSession.StateCallback).onClosed(primary as CaptureSessionWrapper)
        }
    }

    /**
     * Same fan-out again for `onConfigureFailed`; every registered callback sees the failure with
     * the same wrapper.
     */
    fun notifyConfigureFailed(id: String) {
        for (configureFailed in ((secondary as CallbackList).callbacks as MutableList<*>?)!!) {
            (configureFailed as CameraCaptureSession.StateCallback).onConfigureFailed(primary as CaptureSessionWrapper)
        }
    }


    /**
     * Reads the sensor's active array rectangle from the camera characteristics held in `primary`;
     * a device that reports none makes the cast to Rect fail.
     */
    override fun getActiveArraySize(): Rect {
            return (primary as CameraMetadataHolder).metadata.get(
              CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
         ) as Rect
    }



    /**
     * `secondary` holds the zoom ratio Range for this instance. The lower bound is unwrapped with
     * `!!` and converted from whatever Number type the range holds.
     */
    override fun getMinZoom(): Float {
        return ((secondary as Range<*>).lower!! as Number).toFloat()
    }

    /**
     * Upper bound of the same zoom Range, converted the same way; together with `getMinZoom` it
     * bounds `createZoomResult`.
     */
    override fun getMaxZoom(): Float {
        return ((secondary as Range<*>).upper!! as Number).toFloat()
    }



    /**
     * Removes the zoom ratio key from the request control at default priority. On API 34 and later
     * the settings-override key is removed too, undoing both keys that `createZoomResult` can set.
     */
    override fun getAvailableZoomKeys(control: RequestControl): PendingResult {
        val keys = arrayListOf<CaptureRequest.Key<*>>(
            CaptureRequest.CONTROL_ZOOM_RATIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            keys.add(CaptureRequest.CONTROL_SETTINGS_OVERRIDE)
        }
        return control.removeParameters(keys, Priority.DEFAULT)
    }

    /**
     * Accepts a ratio only inside the inclusive zoom range. With a range of 1.0 to 8.0, a ratio of
     * 0.5 or 10.0 throws IllegalArgumentException, while 1.0, 2.0 and 8.0 all build a request
     * setting CONTROL_ZOOM_RATIO.
     */
    override fun createZoomResult(zoomRatio: Float, control: RequestControl): PendingResult {
        val minZoom = getMinZoom()
        if (zoomRatio <= getMaxZoom() && minZoom <= zoomRatio) {
            val parameters = mutableMapOf<CaptureRequest.Key<*>, Any>(
                CaptureRequest.CONTROL_ZOOM_RATIO to zoomRatio
            )
            // On API 34 and later the zoom settings override is added only when the camera lists
            // CONTROL_SETTINGS_OVERRIDE_ZOOM among its available overrides; a null list or one
            // without it leaves only the ratio key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val overrides = (primary as CameraMetadataHolder).metadata.get(
                    CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES
                )
                if (overrides != null && overrides.contains(CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM)) {
                    parameters.put(CaptureRequest.CONTROL_SETTINGS_OVERRIDE, CameraMetadata.CONTROL_SETTINGS_OVERRIDE_ZOOM)
                }
            }
            return RequestControl.setParameters(control, parameters)
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    /**
     * Runs a kind-17 helper inside a store transaction, which makes `apply` below execute with
     * this store and send context. The transaction's result is the list of events that `apply`
     * returns.
     */
    override fun queryPendingEvents(): Any? {
        val store = (primary as StoreHolder).store
        return store.inTransaction(CaptureHelper(17, store, secondary as SendContext)) as Iterable<*>
    }

    /**
     * Collects one upstream emission according to `kind`.
     */
    override suspend fun collectOnce(collector: EventCollector) {
        when (kind) {
            // Kind 3 collects from the wrapped flow; only a non-null caught error is handed to the
            // catch action, together with the collector.
            3 -> {
                val error = FlowErrors.catchFrom(primary as CaptureHelper, collector)
                if (error != null) {
                    (secondary as CatchAction).handle(collector, error)
                }
            }

            // Kind 4 gives each collection a fresh ValueRef, so the distinct check compares keys
            // only within this collection and never with an earlier one.
            4 -> {
                val previous = ValueRef()
                (primary as SourceFlow).collectOnce(DistinctCollector(previous, collector, secondary as KeySelector))
            }

            else -> {
                (primary as Upstream).collectOnce(ForwardingCollector(1, collector, secondary as Sink))
            }
        }
    }

    /**
     * Turns a key down or up event into a message map and sends it over the key event channel; the
     * callback receives the reply through the reply adapter.
     */
    override fun onKeyEvent(event: KeyEvent, callback: ResponseCallback) {
        val action = event.action
        // Only ACTION_DOWN and ACTION_UP are sent over the channel. Any other action is answered
        // false at once.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.respond(false)
            return
        }
        // The combiner is fed every down and up event, so a dead key followed by a letter yields
        // the combined character here, while the raw `codePoint` field still carries the event's
        // own value.
        val character = (secondary as CharacterCombiner).applyCombiningCharacter(event.unicodeChar)
        val isKeyDown = action == KeyEvent.ACTION_DOWN
        val message = HashMap<String, Any?>()
        message["type"] = if (isKeyDown) "keydown" else "keyup"
        message["keymap"] = "android"
        message["flags"] = event.flags
        // `getUnicodeChar(0)` ignores meta state, so Shift+a reports 'a' here while `codePoint`
        // reports 'A'.
        message["plainCodePoint"] = event.getUnicodeChar(0)
        message["codePoint"] = event.unicodeChar
        message["keyCode"] = event.keyCode
        message["scanCode"] = event.scanCode
        message["metaState"] = event.metaState
        message["character"] = character.toString()
        message["source"] = event.source
        message["deviceId"] = event.deviceId
        message["repeatCount"] = event.repeatCount
        (primary as KeyEventChannel).channel.send(message, ReplyAdapter(ReplyHandler(callback, 25), 3))

    }

    /**
     * Registers a location listener with the location service, choosing between the newer
     * callback-based registration and the older update request.
     */
    override fun accept(value: Any?, value2: Any?) {
        val taskSource = value2 as TaskSource
        val client = value as LocationClient
        val holder = primary as ListenerHolder
        val request = secondary as LocationRequest
        val handle = holder.getListener()
        val key = handle.key as ListenerKey
        val features = client.getAvailableFeatures()
        var useCallback = false
        // Callback registration is used only if the service advertises
        // "location_updates_with_callback" at version 1 or higher; a null feature list, a missing
        // entry or version 0 keeps the older path.
        if (features != null) {
            var found: Feature? = null
            for (feature in features) {
                if ("location_updates_with_callback" == feature.name) {
                    found = feature
                    break
                }
            }
            if (found != null && found.getVersion() >= 1L) {
                useCallback = true
            }
        }
        // The whole lookup, update and transaction runs under the client's listener map lock, so
        // concurrent registrations for the same key cannot both create transports.
        synchronized(client.listeners) {
            var existing = client.listeners.get(key)
            val transport: ListenerTransport
            // On the older path an existing transport for the key is reused. If it holds a
            // different handle, that old handle's listener and key are cleared before the new
            // handle is installed, so the old handle no longer refers to them. `existing` is then
            // set to null, so nothing further refers to it through this variable.
            if (existing != null && !useCallback) {
                val existingHolder = existing.holder
                synchronized(existingHolder) {
                    val current = existingHolder.listener as ListenerHandle
                    if (current !== handle) {
                        current.listener = null
                        current.key = null
                        existingHolder.listener = handle
                    }
                }
                transport = existing
                existing = null
            } else {
                transport = ListenerTransport(holder)
                client.listeners.put(key, transport)
            }
            if (useCallback) {
                val service: BinderProxy = client.getService() as LocationService
                // The tag combines the key's type with the listener's identity hash, so two
                // listeners of the same type get different tags.
                val tag = key.type + "@" + System.identityHashCode(key.listener)
                val registration = RegistrationRequest(2, existing, transport, null, tag)
                val statusCallback = StatusCallback(null, taskSource)
                val parcel: Parcel = service.obtainData()
                ParcelWriter.write(parcel, registration)
                ParcelWriter.write(parcel, request)
                parcel.writeStrongBinder(statusCallback)
                // The callback registration writes the registration, the request and a status
                // binder, in that order, into one parcel sent as one-way transaction 88, so the
                // call returns without waiting for the service.
                service.transactOneway(88, parcel)
            } else {
                val service: BinderProxy = client.getService() as LocationService
                // The older path wraps the request with Long.MAX_VALUE as its final argument, and
                // its result reaches the task source through an UpdateCallback bound to the
                // transport.
                val requestSpec = RequestSpec(request, null, false, false, false, false, Long.MAX_VALUE)
                val updateCallback = UpdateCallback(taskSource, transport)
                val tag = key.type + "@" + System.identityHashCode(key.listener)
                val update = UpdateRequest(1, requestSpec, null, transport, null, updateCallback, tag)
                val parcel: Parcel = service.obtainData()
                ParcelWriter.write(parcel, update)
                // Sent as one-way transaction 59 with the single update request in the parcel.
                service.transactOneway(59, parcel)
            }
        }
    }

    /**
     * Loads one batch of stored events for the send context and attaches their metadata, returning
     * the list of EventRecords.
     */
    override fun apply(value: Any?): Any {
        val store = primary as EventStore
        val context = secondary as SendContext
        val database = value as SQLiteDatabase
        val events = ArrayList<Any?>()
        val contextId = EventStore.getTransportContextId(database, context)
        // An unknown transport context leaves `events` empty; otherwise at most `loadBatchSize`
        // rows are read for that context and appended to the list by the cursor handler.
        if (contextId != null) {
            EventStore.tryWithCursor(
                database.query(
                    "events",
                    arrayOf(
                        "_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"
                    ),
                    "context_id = ?",
                    arrayOf(contextId.toString()),
                    null,
                    null,
                    null,
                    store.config.loadBatchSize.toString()
                ),
                TaskHandler(store, events, context, 3)
            )
        }
        val metadata = HashMap<Any?, Any?>()
        // Builds the id filter for the metadata query. For events with ids 4, 7 and 9 the loop
        // yields "event_id IN (4,7,9)", with a comma after every id except the last.
        val ids = StringBuilder("event_id IN (")
        for (i in 0..<events.size) {
            ids.append((events[i] as EventRecord).id)
            if (i < events.size - 1) {
                ids.append(',')
            }
        }
        ids.append(')')
        EventStore.tryWithCursor(
            database.query("event_metadata",
                arrayOf("event_id", "name", "value"),
                ids.toString(),
                null,
                null,
                null,
                null
            ),
            MetadataReader(metadata)
        )
        // Rewrites each event that has metadata in place through the list iterator. Events without
        // any metadata keep their original record and position; the rest are rebuilt with every
        // entry added.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val next = iterator.next() as EventRecord
            val id = next.id
            if (!metadata.containsKey(id)) {
                continue
            }
            val builder = next.event.toBuilder()
            for (entry in metadata[id] as Set<MetadataEntry>) {
                builder.addMetadata(entry.key, entry.value)
            }
            iterator.set(EventRecord(id, next.context, builder.build()))
        }
        return events
    }

    /**
     * Resolves a stream spec for every attached and new use case. Attached use cases are turned
     * into AttachedSurface descriptions, the new configs are merged and their sizes filtered, and
     * the camera's surface combination then resolves specs for both sets together. Returns the
     * merged map and the highest supported frame rate.
     */
    fun resolveStreamSpecs(
        sessionType: Int,
        cameraDetails: CameraDetails,
        newUseCases: ArrayList<*>,
        attachedUseCases: ArrayList<*>,
        cameraSettings: CameraSettings,
        targetFrameRate: Range<*>,
        isFeatureComboInvocation: Boolean
    ): SpecResolution {
        val attachedSurfaces = ArrayList<Any?>()
        val cameraId = cameraDetails.getCameraId()
        val attachedStreamSpecs: MutableMap<Any?, Any?> = LinkedHashMap()
        val attachedSurfaceUseCases: MutableMap<Any?, Any?> = LinkedHashMap()
        // Every attached use case must already have a stream spec and a surface resolution; either
        // one being null aborts the whole resolution with IllegalArgumentException.
        for (item in attachedUseCases) {
            val useCase = item as CameraUseCase
            val streamSpec = useCase.attachedStreamSpec
                ?: throw IllegalArgumentException("Attached stream spec cannot be null for already attached use cases.")
            val registry = checkNotNull(secondary as CombinationRegistry?)
            val imageFormat = useCase.currentConfig.getInputFormat()
            val resolution = useCase.getAttachedSurfaceResolution()
                ?: throw IllegalArgumentException("Attached surface resolution cannot be null for already attached use cases.")
            val streamUsage = useCase.currentConfig.getStreamUseCase()
            // The camera id is checked twice: once without the lock through `Checks.argument`, and
            // again by the locked lookup, which throws if the entry is null.
            val containsKey = registry.combinations.containsKey(cameraId)
            Checks.argument("No such camera id in supported combination list: " + cameraId, containsKey)
            val combination = synchronized(registry.lock) {
                registry.combinations.get(cameraId)
            } ?: throw IllegalArgumentException("No such camera id in supported combination list: " + cameraId)
            val surfaceSpec = combination.transformSurfaceConfig(sessionType, imageFormat, resolution, streamUsage)
            val dynamicRange = streamSpec.dynamicRange
            val captureTypes = ArrayList<Any?>()
            // A shared stream reports the capture types of all its children, so its single surface
            // stands for every grouped use case; any other use case contributes only its own type.
            if (useCase is SharedStream) {
                for (child in useCase.group.children) {
                    captureTypes.add(child.currentConfig.getCaptureType())
                }
            } else {
                captureTypes.add(useCase.currentConfig.getCaptureType())
            }
            val options = streamSpec.implementationOptions
            val surfaceSessionType = useCase.currentConfig.retrieveOption(
                UseCaseOptions.SESSION_TYPE,
                SessionConfiguration.SESSION_REGULAR
            ) as Int
            val frameRate = requireNotNull(
                useCase.currentConfig.retrieveOption(
                    UseCaseOptions.TARGET_FRAME_RATE,
                    StreamSettings.FRAME_RATE_UNSPECIFIED
                ) as Range<*>?
            )
            val strictFrameRate = useCase.currentConfig.retrieveOption(UseCaseOptions.STRICT_FRAME_RATE, false) as Boolean
            val sizeClass = useCase.currentConfig.getSizeClass(resolution)
            val surface = AttachedSurface(
                surfaceSpec, imageFormat, resolution, dynamicRange, captureTypes, options, surfaceSessionType, frameRate,
                strictFrameRate, sizeClass
            )
            // Keeps the reverse mappings from surface to use case and from use case to original
            // spec; the resolved specs are later mapped back through them.
            attachedSurfaces.add(surface)
            attachedSurfaceUseCases[surface] = useCase
            attachedStreamSpecs[useCase] = streamSpec
        }
        val configs = ConfigResolver.resolveUseCaseConfigs(
            newUseCases,
            cameraSettings.retrieveOption(CameraSettings.CONFIG_FACTORY, ConfigFactory.EMPTY) as ConfigFactory,
            primary as CameraProperties,
            targetFrameRate
        )
        val resolvedSpecs: MutableMap<Any?, Any?> = LinkedHashMap()
        val maxFrameRate: Int
        if (!newUseCases.isEmpty()) {
            val configToUseCase = LinkedHashMap<Any?, Any?>()
            val configToSizes = LinkedHashMap<Any?, Any?>()
            var sensorRect: Rect? = null
            // A NullPointerException while reading the sensor rect is swallowed, and the size
            // filter then works without a sensor size.
            try {
                sensorRect = cameraDetails.getSensorRect()
            } catch (e: NullPointerException) {
            }
            val sensorSize = if (sensorRect != null) Sizes.fromRect(sensorRect) else null
            val sizeFilter = SizeFilter(cameraDetails, sensorSize)
            // Each new use case's config is merged with its extended and camera configs. A missing
            // ConfigPair throws, and the supported sizes are recorded per merged config.
            for (item in newUseCases) {
                val useCase = item as CameraUseCase
                val configPair = requireNotNull(configs.get(useCase)) as ConfigPair
                val config = useCase.mergeConfig(cameraDetails, configPair.extendedConfig, configPair.cameraConfig)
                configToUseCase[config] = useCase
                configToSizes[config] = sizeFilter.getSupportedSizes(config)
            }
            val stabilizationMode = UseCaseTraits.resolveStabilization(newUseCases, ConfigSelector(4, configs, cameraDetails))
            val registry = checkNotNull(secondary as CombinationRegistry?)
            val attachedInfos = ArrayList<Any?>(attachedSurfaceUseCases.keys)
            var hasVideoCapture = false
            // Stops at the first video capture use case found; null entries are skipped.
            for (item in newUseCases) {
                val useCase = item as CameraUseCase?
                if (useCase != null && UseCaseTraits.isVideoCapture(useCase)) {
                    hasVideoCapture = true
                    break
                }
            }
            val containsKey = registry.combinations.containsKey(cameraId)
            Checks.argument("No such camera id in supported combination list: " + cameraId, containsKey)
            val combination = synchronized(registry.lock) {
                registry.combinations.get(cameraId)
            } ?: throw IllegalArgumentException("No such camera id in supported combination list: " + cameraId)
            val displayInfo = combination.displayInfo
            // Recomputes the preview size under the display lock, then either builds the size
            // definition for the first time or copies the existing one with only the preview size
            // replaced, so a change in display size is reflected before sizes are chosen.
            synchronized(displayInfo.lock) {
                displayInfo.previewSize = displayInfo.computePreviewSize()
            }
            if (combination.surfaceSizeDefinition == null) {
                combination.generateSurfaceSizeDefinition()
            } else {
                val previewSize = combination.displayInfo.getPreviewSize()
                combination.surfaceSizeDefinition = SizeDefinition(
                    combination.getSurfaceSizeDefinition().analysisSize,
                    combination.getSurfaceSizeDefinition().s720pSizes,
                    previewSize,
                    combination.getSurfaceSizeDefinition().s1440pSizes,
                    combination.getSurfaceSizeDefinition().recordSize,
                    combination.getSurfaceSizeDefinition().maximumSizes,
                    combination.getSurfaceSizeDefinition().maximum4x3Sizes,
                    combination.getSurfaceSizeDefinition().ultraMaximumSizes,
                    combination.getSurfaceSizeDefinition().uhdSizes
                )
            }
            val newConfigs = configToSizes.keys
            // Attached surfaces are listed before new configs, but for the high-speed check only
            // the set of values matters.
            val attachedSessionTypes = attachedInfos.map { (it as AttachedSurface).sessionType }
            val newSessionTypes = newConfigs.map {
                (it as UseCaseOptions).retrieveOption(UseCaseOptions.SESSION_TYPE, SessionConfiguration.SESSION_REGULAR) as Int
            }
            val sessionTypes = attachedSessionTypes + newSessionTypes
            // The high-speed session type is all-or-nothing. If any attached surface or new config
            // uses it, every one must, or require() throws.
            val isHighSpeed = sessionTypes.any { it == SessionConfiguration.SESSION_HIGH_SPEED }
            if (isHighSpeed) {
                require(sessionTypes.all { it == SessionConfiguration.SESSION_HIGH_SPEED }) {
                    "All sessionTypes should be high-speed when any of them is high-speed"
                }
            }
            val filteredSizes: Map<Any?, Any?>
            // In the high-speed case each config keeps only the sizes it shares with every other
            // config that the high-speed resolver also supports. This can leave a config with an
            // empty size list.
            if (isHighSpeed) {
                // With configs whose sizes are [A, B, C] and [B, C], and a resolver supporting
                // only C, both lists are reduced to [C].
                val resolver = combination.highSpeedResolver
                val commonSizes = HighSpeedResolver.findCommonSizes(configToSizes.values.toList())
                val supportedSizes = commonSizes.filter {
                    resolver.supportedSizes.value.contains(it as Size)
                }
                filteredSizes = configToSizes.mapValues { entry ->
                    (entry.value as List<*>).filter { supportedSizes.contains(it as Size) }
                }
            } else {
                filteredSizes = configToSizes
            }
            // Builds `priorityOrder`: indices into `orderedConfigs` sorted by PRIORITY, highest
            // first, keeping list order among equal priorities. With priorities [0, 2, 0, 1] the
            // distinct values [0, 2, 1] are sorted to [0, 1, 2] and reversed to [2, 1, 0], giving
            // the order [1, 3, 0, 2].
            val orderedConfigs = filteredSizes.keys.toList()
            val priorityOrder = ArrayList<Int>()
            val priorities = ArrayList<Int>()
            for (config in orderedConfigs) {
                val priority = (config as UseCaseOptions).retrieveOption(UseCaseOptions.PRIORITY, 0) as Int
                if (!priorities.contains(priority)) {
                    priorities.add(priority)
                }
            }
            if (priorities.size > 1) {
                Collections.sort(priorities)
            }
            Collections.reverse(priorities)
            for (priority in priorities) {
                for (config in orderedConfigs) {
                    if (priority == (config as UseCaseOptions).retrieveOption(UseCaseOptions.PRIORITY, 0) as Int) {
                        priorityOrder.add(orderedConfigs.indexOf(config))
                    }
                }
            }
            // Dynamic ranges are resolved for attached surfaces and new configs together, with new
            // configs considered in priority order.
            val dynamicRanges = combination.dynamicRangeResolver.resolveAndValidate(attachedInfos, orderedConfigs, priorityOrder)
            if (Logger.isDebugEnabled("CXCP")) {
                Log.d("CXCP", "resolvedDynamicRanges = " + dynamicRanges)
            }
            // Ultra HDR is assumed as soon as any attached surface or new config uses the JPEG_R
            // format.
            val hasUltraHdr = attachedInfos.any { (it as AttachedSurface).imageFormat == ImageFormat.JPEG_R } ||
                filteredSizes.keys.any { (it as UseCaseOptions).getInputFormat() == ImageFormat.JPEG_R }
            // Every attached surface and new config must agree on strict frame rate; the first
            // disagreement fails the `check` with IllegalStateException. Without any surfaces the
            // value stays null and is treated as false.
            var strictFrameRate: Boolean? = null
            for (item in attachedInfos) {
                val strict = (item as AttachedSurface).isStrictFrameRate
                check(strictFrameRate == null || strictFrameRate == strict) { "All isStrictFpsRequired should be the same" }
                strictFrameRate = strict
            }
            for (config in orderedConfigs) {
                val strict = (config as UseCaseOptions).retrieveOption(UseCaseOptions.STRICT_FRAME_RATE, false) as Boolean
                check(strictFrameRate == null || strictFrameRate == strict) { "All isStrictFpsRequired should be the same" }
                strictFrameRate = strict
            }
            val isStrict = strictFrameRate ?: false
            // The target frame rate starts unspecified and is merged with the attached surfaces
            // first, then with the new configs in priority order, honouring strictness at each
            // merge.
            var frameRate: Range<*> = StreamSettings.FRAME_RATE_UNSPECIFIED
            for (item in attachedInfos) {
                frameRate = SurfaceCombination.mergeFrameRate((item as AttachedSurface).targetFrameRate, frameRate, isStrict)
            }
            for (index in priorityOrder) {
                val config = orderedConfigs[index] as UseCaseOptions
                val range = config.retrieveOption(
                    UseCaseOptions.TARGET_FRAME_RATE,
                    StreamSettings.FRAME_RATE_UNSPECIFIED
                ) as Range<*>
                frameRate = SurfaceCombination.mergeFrameRate(range, frameRate, isStrict)
            }
            val isPreviewStabilization = stabilizationMode == StabilizationMode.PREVIEW
            if (Logger.isDebugEnabled("CXCP")) {
                Log.d(
                    "CXCP",
                    "getSuggestedStreamSpecifications: isPreviewStabilizationSupported = " +
                        combination.isPreviewStabilizationSupported +
                        ", isFeatureComboInvocation = " + isFeatureComboInvocation
                )
            }
            // Unsupported preview stabilization is rejected only for a feature-combo invocation;
            // other calls continue and leave the decision to the combination's validation.
            if (isPreviewStabilization && !combination.isPreviewStabilizationSupported && isFeatureComboInvocation) {
                throw IllegalArgumentException("Preview stabilization is not supported by the camera.")
            }
            // A single 10-bit dynamic range makes the whole query 10-bit; otherwise it is 8-bit.
            val bitDepth = if (dynamicRanges.values.any { it.bitDepth == 10 }) 10 else 8
            val query = SpecQuery(
                sessionType, bitDepth, hasVideoCapture, stabilizationMode, hasUltraHdr, isHighSpeed,
                isFeatureComboInvocation, false, frameRate, isStrict
            )
            combination.validate(query)
            val resolvedRanges = dynamicRanges.values
            val checkingMethod: CheckingMethod
            // Outside a feature-combo invocation the check never uses feature combos. Otherwise
            // one point is counted each for HDR, an upper frame rate of exactly 60, stabilization
            // ON or PREVIEW, and ultra HDR. For example, HDR at 30 fps scores 1 and tries without
            // combos first, while HDR at 60 fps scores 2 and goes straight to combos.
            if (!isFeatureComboInvocation) {
                checkingMethod = CheckingMethod.WITHOUT_FEATURE_COMBO
            } else {
                var featureCount = if (resolvedRanges.contains(RangeProfile.HDR)) 1 else 0
                val upper = frameRate.upper as Int?
                if (upper != null && upper == 60) {
                    featureCount++
                }
                if (stabilizationMode == StabilizationMode.ON || stabilizationMode == StabilizationMode.PREVIEW) {
                    featureCount++
                }
                if (hasUltraHdr) {
                    featureCount++
                }
                checkingMethod = if (featureCount > 1) {
                    CheckingMethod.WITH_FEATURE_COMBO
                } else if (featureCount == 1) {
                    CheckingMethod.WITHOUT_FEATURE_COMBO_FIRST_AND_THEN_WITH_IT
                } else {
                    CheckingMethod.WITHOUT_FEATURE_COMBO
                }
            }
            if (Logger.isDebugEnabled("CXCP")) {
                Log.d("CXCP", "resolveSpecsByCheckingMethod: checkingMethod = " + checkingMethod)
            }
            val result: SpecResult = when (checkingMethod) {
                CheckingMethod.WITHOUT_FEATURE_COMBO -> {
                    val updated = query.copy(useFeatureCombo = false)
                    combination.validate(updated)
                    combination.resolveSpecs(updated, attachedInfos, filteredSizes, orderedConfigs, priorityOrder, dynamicRanges)
                }

                CheckingMethod.WITH_FEATURE_COMBO -> {
                    val updated = query.copy(useFeatureCombo = true, targetFrameRate = frameRate)
                    combination.validate(updated)
                    combination.resolveSpecs(updated, attachedInfos, filteredSizes, orderedConfigs, priorityOrder, dynamicRanges)
                }

                // Only an IllegalArgumentException from the first attempt triggers the retry with
                // feature combos; any other exception, or a failure of the retry itself,
                // propagates to the caller.
                CheckingMethod.WITHOUT_FEATURE_COMBO_FIRST_AND_THEN_WITH_IT -> {
                    try {
                        val updated = query.copy(useFeatureCombo = false)
                        combination.validate(updated)
                        combination.resolveSpecs(updated, attachedInfos, filteredSizes, orderedConfigs, priorityOrder, dynamicRanges)
                    } catch (e: IllegalArgumentException) {
                        if (Logger.isDebugEnabled("CXCP")) {
                            Log.d(
                                "CXCP",
                                "Failed to find a supported combination without feature combo, trying again with feature combo",
                                e
                            )
                        }
                        val updated = query.copy(useFeatureCombo = true)
                        combination.validate(updated)
                        combination.resolveSpecs(updated, attachedInfos, filteredSizes, orderedConfigs, priorityOrder, dynamicRanges)
                    }
                }
            }
            val useCaseSpecs = result.useCaseSpecs
            val attachedSpecs = result.attachedSpecs
            maxFrameRate = result.maxSupportedFrameRate
            // Every new config must have a resolved spec, otherwise `requireNotNull` throws; each
            // spec is stored under the use case that produced the config.
            for ((config, useCase) in configToUseCase) {
                val spec = requireNotNull(useCaseSpecs.get(config))
                resolvedSpecs[useCase] = spec
            }
            // Attached specs are mapped back to their use cases only when the surface is known, so
            // specs for surfaces not built here are dropped.
            for ((surface, spec) in attachedSpecs) {
                if (attachedSurfaceUseCases.containsKey(surface)) {
                    val useCase = requireNotNull(attachedSurfaceUseCases.get(surface))
                    resolvedSpecs[useCase] = spec
                }
            }
        } else {
            // With no new use cases nothing is re-resolved: the frame rate cap is Int.MAX_VALUE
            // and the attached use cases keep their existing specs.
            maxFrameRate = Int.MAX_VALUE
        }
        // Attached use cases start with their original specs, and `putAll` replaces each one for
        // which a new spec was resolved. New use cases follow in insertion order.
        val merged = LinkedHashMap<Any?, Any?>(attachedStreamSpecs)
        merged.putAll(resolvedSpecs)
        return SpecResolution(merged, maxFrameRate)
    }

    /**
     * Looks up a transport backend factory by name and creates a new instance through its
     * no-argument constructor on each call; null means the name is unknown or instantiation
     * failed.
     */
    fun getBackendFactory(name: String): CctBackendFactory? {
        // The name map is built once and cached in `secondary`; an empty map from a failed
        // metadata read is cached too, so later calls do not read the metadata again.
        if (secondary == null) {
            val context = primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // GET_META_DATA is needed for metaData to be filled in.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.EMPTY_MAP
            } else {
                val backendNames = HashMap<String, String>()
                // Only String values under keys starting with "backend:" count. `substring(8)`
                // removes that 8-character prefix, leaving the class name. For example, key
                // "backend:x.y.Factory" with value "one, two" maps both "one" and "two" to
                // "x.y.Factory", and blank parts are skipped.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                backendNames[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends = backendNames
            }
            secondary = backends
        }
        // A name missing from the map returns null before any reflection; each listed reflection
        // failure is logged and also ends in null.
        val className = (secondary as Map<*, *>).get(name) as String? ?: return null
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        }
        return null
    }

    companion object {
        @JvmField
        var sharedInstance: CaptureHelper? = null
        var sharedInstanceAlt: CaptureHelper? = null

        /**
         * Builds the shared instance on first use: an engine loader with a new FlutterJNI and a
         * cached thread pool, not yet initialized or started, is placed in `primary`, and an
         * EngineComponent in `secondary`. Later calls return the same instance.
         */
        fun getSharedInstance(): CaptureHelper {
            if (sharedInstance == null) {
                val instance = EngineComponent(28)
                val threadFactory = PoolThreadFactory()
                // The thread factory's counter starts at zero before the pool creates any thread.
                threadFactory.count = 0
                val executor: ExecutorService = Executors.newCachedThreadPool(threadFactory)
                val flutterJNI = FlutterJNI()
                val loader = EngineLoader()
                loader.initialized = false
                loader.started = false
                loader.flutterJNI = flutterJNI
                loader.executor = executor
                val helper = CaptureHelper(22, false)
                helper.primary = loader
                helper.secondary = instance
                sharedInstance = helper
            }

            return sharedInstance!!
        }

        /**
         * Each call returns a new kind-10 helper with a fresh EventBuilder, which also runs the
         * scanner's one-time setup.
         */
        fun create(): CaptureHelper {
            return CaptureHelper(EventBuilder())
        }

    }


}

/**
 * Something that hands out one instance on each get().
 */
interface InstanceProvider {
    fun get(): Any
}
