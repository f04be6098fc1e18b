/*
 * Runs a small gRPC round trip. It starts a Netty server on a loopback port chosen at start,
 * serving a CountingService, and opens a plaintext channel to that port. It then calls create
 * through the blocking, future and async stubs, and streams a number of default traces through the
 * async stub. After the stream's one answer arrives, it reports how many traces the server
 * counted. The only state the server and main share is the service's received counter, and both
 * endpoints are shut down in the finally block whether or not a call failed.
 */
package taltatix.tracing.example;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import taltatix.tracing.protocol.TracingProto.Analysis;
import taltatix.tracing.protocol.TracingProto.Trace;
import taltatix.tracing.protocol.TracingServiceGrpc;

/**
 * A caller of the library: a server that extends TracingServiceImplBase on a free loopback port,
 * and a client that calls create through the three stubs and streams traces through the async one.
 */
public final class TracingExample {

  private TracingExample() {}

  /** Answers each create once, and each stream once when the client completes, counting its traces. */
  public static final class CountingService extends TracingServiceGrpc.TracingServiceImplBase {
    /**
     * Incremented on gRPC call threads and read from main and from tests, so it is atomic; it
     * counts across every stream this instance serves and is never reset.
     */
    public final AtomicInteger received = new AtomicInteger();

    @Override
    public void create(Analysis.Req request, StreamObserver<Analysis.Res> responseObserver) {
      // The request is ignored; a unary call needs exactly one onNext before onCompleted.
      responseObserver.onNext(Analysis.Res.getDefaultInstance());
      responseObserver.onCompleted();
    }

    @Override
    public StreamObserver<Trace.Req> stream(StreamObserver<Trace.Res> responseObserver) {
      // A new observer is built for each stream call, each capturing that call's responseObserver.
      return new StreamObserver<Trace.Req>() {
        @Override public void onNext(Trace.Req trace) {
          received.incrementAndGet();
        }

        // On a client error no answer is sent, and the traces already counted stay in received.
        @Override public void onError(Throwable error) {}

        @Override public void onCompleted() {
          // The only answer is sent after the client half-closes, so by the time the client sees
          // it, every trace of this stream has been counted.
          responseObserver.onNext(Trace.Res.getDefaultInstance());
          responseObserver.onCompleted();
        }
      };
    }
  }

  public static void main(String[] args) throws Exception {
    // With no argument three traces are sent, and "10" sends ten; a non-numeric argument throws
    // NumberFormatException before the server starts.
    int count = args.length > 0 ? Integer.parseInt(args[0]) : 3;
    CountingService service = new CountingService();
    // Port 0 lets the operating system pick a free port, which server.getPort() reads back once
    // start has bound it.
    Server server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(service)
        .build()
        .start();
    // Plaintext matches the server, which is built without TLS.
    ManagedChannel channel = Grpc.newChannelBuilderForAddress(
        "localhost", server.getPort(), InsecureChannelCredentials.create()).build();
    try {
      Analysis.Req request = Analysis.Req.getDefaultInstance();
      print("blocking stub", TracingServiceGrpc.newBlockingStub(channel).create(request));
      print("future stub", TracingServiceGrpc.newFutureStub(channel).create(request).get());
      CompletableFuture<Analysis.Res> created = new CompletableFuture<>();
      // The async stub returns at once; firstAnswer hands the callback's answer to the future that
      // get() blocks on.
      TracingServiceGrpc.newStub(channel).create(request, firstAnswer(created));
      print("async stub", created.get());

      CompletableFuture<Trace.Res> streamed = new CompletableFuture<>();
      StreamObserver<Trace.Req> traces = TracingServiceGrpc.newStub(channel).stream(firstAnswer(streamed));
      for (int i = 0; i < count; i++) {
        traces.onNext(Trace.Req.getDefaultInstance());
      }
      // The half-close triggers the server's onCompleted and so the answer; without it
      // streamed.get() would block indefinitely.
      traces.onCompleted();
      System.out.println("stream answered " + streamed.get().getDescriptorForType().getFullName()
          + "; the server received " + service.received.get() + " traces");
    } finally {
      // The channel is closed before the server, and each wait is bounded at five seconds.
      channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
      server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  /**
   * Only the answer's full proto type name is printed, not its field values.
   */
  private static void print(String stub, Analysis.Res answer) {
    System.out.println("create through the " + stub + " answered "
        + answer.getDescriptorForType().getFullName());
  }

  /** Completes the future with the call's one answer, or with its error. */
  private static <T> StreamObserver<T> firstAnswer(CompletableFuture<T> answer) {
    return new StreamObserver<T>() {
      @Override public void onNext(T value) {
        // complete keeps only the first value, so any later answers are dropped; a call that
        // completes without a value leaves the future pending.
        answer.complete(value);
      }

      @Override public void onError(Throwable error) {
        answer.completeExceptionally(error);
      }

      @Override public void onCompleted() {}
    };
  }
}
