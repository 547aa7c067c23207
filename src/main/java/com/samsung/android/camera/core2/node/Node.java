package com.samsung.android.camera.core2.node;

import android.media.Image;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One processing step of a node chain. Data reaches a node through one of its input ports, is
 * handed to the hook of the port's type (processPicture for pictures, and so on) while the node is
 * activated, and leaves through the output port of the same type, which feeds either the input
 * port of the next node or a data callback. Delivery is synchronous: Node.set returns after every
 * node downstream has seen the data.
 *
 * A node that is not activated stays wired and passes its data on unchanged, so a chain never has
 * to be rebuilt when a step is switched off.
 */
public abstract class Node {
    private static final CLog.Tag TAG = new CLog.Tag(Node.class.getSimpleName());

    public static final PortType<Image> PORT_TYPE_PREVIEW = new PortType<>("PREVIEW", Node::processPreview);
    public static final PortType<ImageBuffer> PORT_TYPE_BACKGROUND_PREVIEW = new PortType<>("BACKGROUND_PREVIEW", Node::processBackgroundPreview);
    public static final PortType<ImageBuffer> PORT_TYPE_PICTURE = new PortType<>("PICTURE", Node::receivePicture);
    public static final PortType<ImageFile> PORT_TYPE_PICTURE_FILE = new PortType<>("PICTURE_FILE", Node::processPictureFile);

    public final InputPort<ImageBuffer> INPUTPORT_PICTURE = new InputPort<>(this, PORT_TYPE_PICTURE);
    public final OutputPort<ImageBuffer> OUTPUTPORT_PICTURE = new OutputPort<>(PORT_TYPE_PICTURE);
    public final InputPort<ImageFile> INPUTPORT_PICTURE_FILE = new InputPort<>(this, PORT_TYPE_PICTURE_FILE);
    public final OutputPort<ImageFile> OUTPUTPORT_PICTURE_FILE = new OutputPort<>(PORT_TYPE_PICTURE_FILE);

    private final Map<PortType<?>, InputPort<?>> mInputPortMap = new HashMap<>();
    private final Map<PortType<?>, OutputPort<?>> mOutputPortMap = new HashMap<>();

    private final int mNodeId;
    private final CLog.Tag mNodeTag;
    /**
     * Null for a node without native processing; every nativeCall of such a node fails.
     */
    private final NativeNode mNativeNode;

    private volatile boolean mInitialized;
    private volatile boolean mActivated;
    private volatile boolean mReleased;

    protected Node(int nodeId, CLog.Tag tag, boolean needNativeNode) {
        mNodeId = nodeId;
        mNodeTag = tag;
        mNativeNode = needNativeNode ? new NativeNode(nodeId, tag) : null;

        putPorts(INPUTPORT_PICTURE, OUTPUTPORT_PICTURE);
        putPorts(INPUTPORT_PICTURE_FILE, OUTPUTPORT_PICTURE_FILE);
        putPorts(new InputPort<>(this, PORT_TYPE_PREVIEW), new OutputPort<>(PORT_TYPE_PREVIEW));
        putPorts(new InputPort<>(this, PORT_TYPE_BACKGROUND_PREVIEW), new OutputPort<>(PORT_TYPE_BACKGROUND_PREVIEW));
    }

    private <T> void putPorts(InputPort<T> inputPort, OutputPort<T> outputPort) {
        mInputPortMap.put(inputPort.mPortType, inputPort);
        mOutputPortMap.put(outputPort.mPortType, outputPort);
    }

    /**
     * Feeds data to the node that owns the port, with an empty bundle.
     */
    public static <T> void set(InputPort<T> inputPort, T data) {
        set(inputPort, data, new ExtraBundle());
    }

    public static <T> void set(InputPort<T> inputPort, T data, ExtraBundle extraBundle) {
        inputPort.mNode.onPortData(inputPort.mPortType, data, extraBundle);
    }

    public static <T> void connectPort(OutputPort<T> outputPort, InputPort<T> inputPort) {
        outputPort.mConnectedInputPort = inputPort;
    }

    public static <T> void setOutputPortDataCallback(OutputPort<T> outputPort, OutputPort.PortDataCallback<T> callback) {
        outputPort.mPortDataCallback = callback;
    }

    /**
     * A port type of one kind of node (a base's own ports, such as the face data that one
     * analysis node hands another). Only vendor nodes read such data, so it passes on unchanged.
     */
    protected static <T> PortType<T> createCustomPortType(String name) {
        return new PortType<>(name, (node, data, extraBundle) -> data);
    }

    /**
     * Gives the node the input and output ports of a custom port type; a base keeps the one its
     * callers use in a field.
     */
    protected <T> InputPort<T> addInputPort(PortType<T> portType) {
        addPorts(portType);
        return getInputPort(portType);
    }

    protected <T> OutputPort<T> addOutputPort(PortType<T> portType) {
        addPorts(portType);
        return getOutputPort(portType);
    }

    private <T> void addPorts(PortType<T> portType) {
        if (!mInputPortMap.containsKey(portType)) {
            putPorts(new InputPort<>(this, portType), new OutputPort<>(portType));
        }
    }

    @SuppressWarnings("unchecked")
    <T> InputPort<T> getInputPort(PortType<T> portType) {
        return (InputPort<T>) mInputPortMap.get(portType);
    }

    @SuppressWarnings("unchecked")
    <T> OutputPort<T> getOutputPort(PortType<T> portType) {
        return (OutputPort<T>) mOutputPortMap.get(portType);
    }

    /**
     * Lets a chain executor ask, before it copies a frame for this node, whether the node would
     * process it at all.
     */
    public <T> CoreInterface<T> getCoreInterface(PortType<T> portType) {
        return this::isActivated;
    }

    private <T> void onPortData(PortType<T> portType, T data, ExtraBundle extraBundle) {
        T result = isActivated() ? portType.mProcessor.process(this, data, extraBundle) : data;
        // A multi-frame node answers null until its last frame; nothing goes downstream then.
        if (result == null) {
            return;
        }
        sendToOutputPort(portType, result, extraBundle);
    }

    /**
     * Hands data to whatever the node's output port of the type feeds. A hook's result goes out
     * this way on its own port; a node whose output has another type than its input (a converter)
     * calls it itself.
     */
    protected <T> void sendToOutputPort(PortType<T> portType, T data, ExtraBundle extraBundle) {
        OutputPort<T> outputPort = getOutputPort(portType);
        InputPort<T> nextPort = outputPort.mConnectedInputPort;
        if (nextPort != null) {
            set(nextPort, data, extraBundle);
        }
        OutputPort.PortDataCallback<T> callback = outputPort.mPortDataCallback;
        if (callback != null) {
            callback.onDataReceived(data, extraBundle);
        }
    }

    public void initialize(boolean activate) {
        initialize(activate, false);
    }

    /**
     * Initializes the node (its native peer first, then onInitialized) unless it already is, and
     * sets whether it processes data. With reinitialize, an initialized node is deinitialized and
     * initialized again. onInitialized has run when this returns.
     *
     * @throws IllegalStateException if the node has been released
     */
    public synchronized void initialize(boolean activate, boolean reinitialize) {
        if (mReleased) {
            throw new IllegalStateException(mNodeTag + " is released");
        }
        if (mInitialized && reinitialize) {
            deinitialize();
        }
        if (!mInitialized) {
            CLog.i(mNodeTag, "initialize - activate %b", activate);
            if (mNativeNode != null) {
                mNativeNode.initialize();
            }
            mInitialized = true;
            onInitialized(new HashMap<>());
        }
        mActivated = activate;
    }

    public synchronized void deinitialize() {
        if (!mInitialized) {
            return;
        }
        CLog.i(mNodeTag, "deinitialize");
        mActivated = false;
        onDeinitialized();
        if (mNativeNode != null) {
            mNativeNode.deinitialize();
        }
        mInitialized = false;
    }

    /**
     * Deinitializes the node and frees its native peer. Makers release a node and then the chain
     * holding it, so a second call does nothing.
     */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        deinitialize();
        if (mNativeNode != null) {
            mNativeNode.release();
        }
        mReleased = true;
        CLog.i(mNodeTag, "release");
    }

    public boolean isActivated() {
        return mInitialized && mActivated;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public CLog.Tag getNodeTag() {
        return mNodeTag;
    }

    /**
     * Runs right after the native peer is initialized. The map holds the commands to send once the
     * peer is up, with their arguments; subclasses call super.
     */
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> nativePostInitCommands) {
        for (Map.Entry<NativeNode.Command<?>, Object[]> entry : nativePostInitCommands.entrySet()) {
            nativeCall(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs before the native peer is deinitialized, so subclasses can still send it commands.
     */
    protected void onDeinitialized() {
    }

    /**
     * Sends a command to the node's native peer and returns its answer.
     *
     * @throws InvalidOperationException if the node has no initialized native peer or the native
     *                                   side fails the command
     */
    protected <T> T nativeCall(NativeNode.Command<T> command, Object... args) {
        if (mNativeNode == null) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s(id %d) has no native node", mNodeTag, mNodeId));
        }
        return mNativeNode.call(command, args);
    }

    protected void setNativeCallback(NativeNode.NativeCallback<?, ?, ?> nativeCallback) {
        if (mNativeNode == null) {
            CLog.e(TAG, "setNativeCallback fail - %s has no native node", mNodeTag);
            return;
        }
        mNativeNode.setNativeCallback(nativeCallback);
    }

    /**
     * Hooks of the port types; each returns what goes on downstream (null for nothing). The
     * defaults pass the data on unchanged.
     */
    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        return picture;
    }

    protected Image processPreview(Image preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageFile processPictureFile(ImageFile pictureFile, ExtraBundle extraBundle) {
        return pictureFile;
    }

    /**
     * The step between the picture port and processPicture, where a base can keep per-picture
     * state (MultiFrameNodeBase counts the frames of a sequence here).
     */
    ImageBuffer receivePicture(ImageBuffer picture, ExtraBundle extraBundle) {
        return processPicture(picture, extraBundle);
    }

    /**
     * The kind of data a port carries, and the node hook that processes it.
     */
    public static final class PortType<T> {
        private final String mName;
        private final PortProcessor<T> mProcessor;

        private PortType(String name, PortProcessor<T> processor) {
            mName = name;
            mProcessor = processor;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private interface PortProcessor<T> {
        T process(Node node, T data, ExtraBundle extraBundle);
    }

    public static final class InputPort<T> {
        private final Node mNode;
        private final PortType<T> mPortType;

        private InputPort(Node node, PortType<T> portType) {
            mNode = node;
            mPortType = portType;
        }
    }

    public static final class OutputPort<T> {
        private final PortType<T> mPortType;
        private volatile InputPort<T> mConnectedInputPort;
        private volatile PortDataCallback<T> mPortDataCallback;

        private OutputPort(PortType<T> portType) {
            mPortType = portType;
        }

        public interface PortDataCallback<T> {
            void onDataReceived(T data, ExtraBundle extraBundle);
        }
    }

    public interface CoreInterface<T> {
        boolean needProcess();
    }
}
