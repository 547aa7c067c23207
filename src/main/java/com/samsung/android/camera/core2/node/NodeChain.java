package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nodes joined in the order they are added, all on the port type of the chain's key: each node's
 * output port feeds the next node's input port, and the last node's output is the chain's output.
 * A chain may feed a next chain (connectNodeChain), which processFull follows to the end.
 */
public class NodeChain<I, O> {
    private static final CLog.Tag TAG = new CLog.Tag(NodeChain.class.getSimpleName());

    private final Key<I, O> mKey;
    private final List<Node> mNodeList = new ArrayList<>();
    private final Map<Class<?>, Node> mNodeMap = new HashMap<>();
    private final Node.OutputPort.PortDataCallback<I> mChainOutputCallback = (data, extraBundle) -> onChainOutput(data);
    private NodeChain<?, ?> mNextNodeChain;
    private Object mChainOutput;

    public NodeChain(Key<I, O> key) {
        mKey = key;
    }

    public Key<I, O> getKey() {
        return mKey;
    }

    /**
     * Appends the node on the given port type; getNode(cls) finds it afterwards.
     */
    public synchronized <N extends Node> void addNode(N node, Class<N> cls, Node.PortType<I> portType) {
        if (!mNodeList.isEmpty()) {
            Node last = mNodeList.get(mNodeList.size() - 1);
            Node.setOutputPortDataCallback(last.getOutputPort(portType), null);
            Node.connectPort(last.getOutputPort(portType), node.getInputPort(portType));
        }
        Node.setOutputPortDataCallback(node.getOutputPort(portType), mChainOutputCallback);
        mNodeList.add(node);
        mNodeMap.put(cls, node);
    }

    public synchronized <N extends Node> N getNode(Class<N> cls) {
        return cls.cast(mNodeMap.get(cls));
    }

    public synchronized List<Node> getNodeList() {
        return Collections.unmodifiableList(new ArrayList<>(mNodeList));
    }

    /**
     * Makes the output of this chain the input of next in processFull.
     */
    public synchronized void connectNodeChain(NodeChain<?, ?> next) {
        mNextNodeChain = next;
    }

    public O process(I input) {
        return process(input, new ExtraBundle());
    }

    /**
     * Runs the input through this chain's nodes and returns what the last one put out, or null
     * when a node put nothing out (a multi-frame node before its last picture). An empty chain
     * returns the input.
     */
    @SuppressWarnings("unchecked")
    public synchronized O process(I input, ExtraBundle extraBundle) {
        if (mNodeList.isEmpty()) {
            return (O) input;
        }
        mChainOutput = null;
        try {
            Node.set(mNodeList.get(0).getInputPort(mKey.getPortType()), input, extraBundle);
            return (O) mChainOutput;
        } finally {
            mChainOutput = null;
        }
    }

    /**
     * Runs the input through this chain and every chain connected after it, and returns the
     * output of the last, or null when a chain put nothing out.
     */
    @SuppressWarnings("unchecked")
    public <R> R processFull(Class<R> resultClass, I input, ExtraBundle extraBundle) {
        O output = process(input, extraBundle);
        NodeChain<Object, ?> next;
        synchronized (this) {
            next = (NodeChain<Object, ?>) mNextNodeChain;
        }
        if (output == null || next == null) {
            return resultClass.cast(output);
        }
        return next.processFull(resultClass, output, extraBundle);
    }

    /**
     * @throws IllegalStateException if a node has been released
     */
    public synchronized void initialize(boolean activate, boolean reinitialize) {
        for (Node node : mNodeList) {
            node.initialize(activate, reinitialize);
        }
    }

    /**
     * Releases every node of the chain: makers drop their references to background nodes and
     * rely on this.
     */
    public synchronized void release() {
        CLog.i(TAG, "release - key %d, %d nodes", mKey.getId(), mNodeList.size());
        for (Node node : mNodeList) {
            node.release();
        }
        mNodeList.clear();
        mNodeMap.clear();
        mNextNodeChain = null;
    }

    private void onChainOutput(Object output) {
        mChainOutput = output;
    }

    /**
     * Names a chain and the port type its input arrives on; created as an anonymous subclass.
     */
    public static abstract class Key<I, O> {
        private final int mId;
        private final Node.PortType<I> mPortType;

        protected Key(int id, Node.PortType<I> portType) {
            mId = id;
            mPortType = portType;
        }

        public int getId() {
            return mId;
        }

        public Node.PortType<I> getPortType() {
            return mPortType;
        }
    }
}
