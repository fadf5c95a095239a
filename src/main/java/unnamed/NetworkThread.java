package unnamed;

public final class NetworkThread extends Thread {
    private boolean stopRequested = false;
    private static int nextId = 1;

    public static boolean udpEnabled = false;
    public static NetworkChannel primaryChannel;
    public static NetworkChannel secondaryChannel;
    public static UdpChannel udpChannel;
    public static UdpReceiver udpThread;
    public static int queuedCount = 0;
    public static int sentCount = 0;
    public static long totalTime = 0L;
    public static long startTime = 0L;
    public static int interval = 50;
    public static long now = 0L;
    public static int iterations = 0;
    private static long lastSecond = 0L;

    private static int createChannel(String host, String port, byte channelType) {
        if (channelType == 1) {
            primaryChannel = new NetworkChannel(nextId, host, port, 10000);
        }
        if (channelType == 2) {
            secondaryChannel = new NetworkChannel(nextId, host, port, 150000);
        }
        if (udpEnabled && channelType == 3) {
            udpChannel = new UdpChannel(nextId, host, port);
            udpThread = new UdpReceiver(udpChannel);
            udpThread.start();
        }
        return nextId++;
    }

    public static NetworkChannel getChannel(int channelId) {
        if (channelId == 1) {
            return primaryChannel;
        }
        if (channelId == 2) {
            return secondaryChannel;
        }
        return null;
    }

    public static void send(byte channelId, PacketBuffer buffer) {
        buffer.xorKey = channelId;
        if (channelId == 1) {
            if (primaryChannel != null) {
                primaryChannel.dispatch(buffer);
                primaryChannel.flush();
            }
        } else if (channelId == 2) {
            if (secondaryChannel != null) {
                secondaryChannel.dispatch(buffer);
                secondaryChannel.flush();
            }
        } else if (channelId == 3 && udpChannel != null) {
            buffer.encryptFromMark();
            udpChannel.dispatch(buffer);
        }
    }

    public static byte[] getData(int channelId) {
        if (channelId == 1 || channelId == 3) {
            return primaryChannel.key;
        }
        if (channelId == 2) {
            return secondaryChannel.key;
        }
        return null;
    }

    public static void enqueue(byte channelId, PacketBuffer buffer) {
        buffer.xorKey = channelId;
        if (channelId == 1) {
            primaryChannel.dispatch(buffer);
        } else if (channelId == 2) {
            secondaryChannel.dispatch(buffer);
        } else if (udpEnabled && channelId == 3) {
            if (udpChannel != null) {
                udpChannel.enqueue(buffer);
            }
        }
    }

    public static PacketBuffer poll(byte channelId) {
        if (channelId == 1) {
            if (primaryChannel != null) {
                PacketBuffer packet = (PacketBuffer) primaryChannel.receive();
                return packet;
            }
        } else if (channelId == 2 && secondaryChannel != null) {
            return (PacketBuffer) secondaryChannel.receive();
        }
        return null;
    }

    private void checkPending() {
        if (GameManager.hasFlag(GameManager.networkFlag) != 0) {
            connect();
            GameManager.clearFlag(GameManager.networkFlag);
        }
    }

    private static void updateCounts() {
        queuedCount = 0;
        if (primaryChannel != null) {
            queuedCount += primaryChannel.getStatus();
        }
        if (secondaryChannel != null) {
            queuedCount += secondaryChannel.getStatus();
        }
        sentCount = 0;
        if (primaryChannel != null) {
            sentCount += primaryChannel.getCount();
        }
        if (secondaryChannel != null) {
            sentCount += secondaryChannel.getCount();
        }
    }

    public static void markStart() {
        startTime = System.currentTimeMillis();
    }

    public static void markEnd() {
        long elapsed = System.currentTimeMillis() - startTime;
        totalTime += elapsed;
    }

    private void tick() {
        iterations++;
        System.currentTimeMillis();
        checkPending();
        drain(20);
        updateCounts();
    }

    private void drain(int maxIterations) {
        int remaining = maxIterations;
        PacketBuffer packet = poll((byte) 1);
        while (packet != null) {
            --remaining;
            packet.xorKey = 1;
            GameManager.enqueuePacket(packet);
            if (remaining > 0) {
                packet = poll((byte) 1);
                continue;
            }
            packet = null;
        }
    }

    public static void closeChannel(int channelId) {
        if (channelId == 2) {
            secondaryChannel.close();
            secondaryChannel = null;
        }
        if (channelId == 1) {
            primaryChannel.close();
            primaryChannel = null;
        }
    }

    public final NetworkChannel connectTcp() {
        if (secondaryChannel == null || !secondaryChannel.isConnected()) {
            NetworkThread.createChannel(Util.getHost1(), Util.getPort1(), (byte) 2);
            if (!secondaryChannel.isConnected()) {
                try {
                    new StringBuffer().append("Error: ").append(secondaryChannel.errorMessage).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            ResourceCache.sendHandshake(secondaryChannel);
        }
        return secondaryChannel;
    }

    public final boolean connect() {
        System.out.println("Connect!!!");
        if (secondaryChannel == null || !secondaryChannel.isConnected()) {
            NetworkThread.createChannel(Util.getHost2(), Util.getPort2(), (byte) 2);
            ResourceCache.sendHandshake(secondaryChannel);
            GameManager.advanceFrame();
        }
        if (primaryChannel == null || !primaryChannel.isConnected()) {
            GameManager.setFlag(GameManager.connectFlag);
            NetworkThread.createChannel(Util.getHost3(), Util.getPort3(), (byte) 1);
            ResourceCache.sendHandshake(primaryChannel);
        }
        if (udpEnabled && udpChannel == null) {
            GameManager.remoteLog("Start connect UDP");
            NetworkThread.createChannel(Util.getHost4(), Util.getPort4(), (byte) 3);
            GameManager.advanceFrame();
        }
        return true;
    }

    public final void run() {
        int tickCount = 0;
        do {
            if (stopRequested) {
                return;
            }
            now = System.currentTimeMillis();
            // Limit ticks to one per interval within each second
            if (now - lastSecond >= 1000) {
                tickCount = 0;
                lastSecond = now;
            }
            if (tickCount * NetworkThread.interval <= now - lastSecond) {
                ++tickCount;
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BuildInfo.sleepMs(5);
            Thread.yield();
        } while (!stopRequested);
    }
}
