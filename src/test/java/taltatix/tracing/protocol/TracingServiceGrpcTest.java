/*
 * Tests the generated TracingServiceGrpc bindings against an in-process server. Each call test
 * starts its own server under a fresh name, with a matching channel and direct executors, then
 * drives it through the stubs. The tests cover unary create through all three stubs, a client
 * stream, the UNIMPLEMENTED answers of a bare base class and the proto schema descriptors.
 * Recorder turns async callbacks into a list plus a future the test can wait on, and the @After
 * method tears down whatever serve built.
 */
package taltatix.tracing.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.Descriptors;
import io.grpc.BindableService;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.stub.StreamObserver;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import taltatix.tracing.example.TracingExample;
import taltatix.tracing.protocol.TracingProto.Analysis;
import taltatix.tracing.protocol.TracingProto.Trace;

public class TracingServiceGrpcTest {

  /**
   * JUnit 4 builds a new test instance for each test method, so received starts at zero in every
   * test.
   */
  private final TracingExample.CountingService counting = new TracingExample.CountingService();
  private Server server;
  private ManagedChannel channel;

  /** Records one call's answers and how it ended. */
  private static final class Recorder<T> implements StreamObserver<T> {
    /**
     * A thread-safe list, so answers added by call callbacks are visible to the test thread once
     * done has completed.
     */
    final List<T> answers = new CopyOnWriteArrayList<>();
    /**
     * Completes normally on onCompleted or exceptionally with the call's error; the tests wait on
     * it with a five-second bound.
     */
    final CompletableFuture<Void> done = new CompletableFuture<>();

    @Override public void onNext(T value) {
      answers.add(value);
    }

    @Override public void onError(Throwable error) {
      done.completeExceptionally(error);
    }

    @Override public void onCompleted() {
      done.complete(null);
    }
  }

  private void serve(BindableService service) throws Exception {
    // A generated unique name keeps the servers of separate tests from colliding.
    String name = InProcessServerBuilder.generateName();
    // directExecutor runs callbacks on the thread that delivers them instead of handing them to a
    // pool.
    server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build().start();
    channel = InProcessChannelBuilder.forName(name).directExecutor().build();
  }

  @After
  public void shutDown() {
    // server stays null in a test that never calls serve, such as the schema test, so there is
    // nothing to shut down.
    if (server != null) {
      channel.shutdownNow();
      server.shutdownNow();
    }
  }

  @Test
  public void createThroughEachStubReachesTheService() throws Exception {
    serve(counting);
    Analysis.Req request = Analysis.Req.getDefaultInstance();

    assertEquals(Analysis.Res.getDefaultInstance(),
        TracingServiceGrpc.newBlockingStub(channel).create(request));
    assertEquals(Analysis.Res.getDefaultInstance(),
        TracingServiceGrpc.newFutureStub(channel).create(request).get(5, TimeUnit.SECONDS));
    Recorder<Analysis.Res> async = new Recorder<>();
    TracingServiceGrpc.newStub(channel).create(request, async);
    // Waiting for completion first means the answers list is final when it is checked.
    async.done.get(5, TimeUnit.SECONDS);

    assertEquals(List.of(Analysis.Res.getDefaultInstance()), async.answers);
  }

  @Test
  public void streamDeliversEveryTraceAndAnswersOnce() throws Exception {
    serve(counting);
    Recorder<Trace.Res> answer = new Recorder<>();
    StreamObserver<Trace.Req> requests = TracingServiceGrpc.newStub(channel).stream(answer);
    for (int i = 0; i < 4; i++) {
      requests.onNext(Trace.Req.getDefaultInstance());
    }
    requests.onCompleted();
    // Waiting for the answer ensures the server has already counted all four traces before the
    // count is read.
    answer.done.get(5, TimeUnit.SECONDS);

    assertEquals(4, counting.received.get());
    assertEquals(List.of(Trace.Res.getDefaultInstance()), answer.answers);
  }

  @Test
  public void methodsNotOverriddenAnswerUnimplemented() throws Exception {
    // An anonymous subclass that overrides nothing, so both methods fall back to the base class
    // defaults.
    serve(new TracingServiceGrpc.TracingServiceImplBase() {});
    try {
      // The blocking stub reports the failed status by throwing StatusRuntimeException instead of
      // returning.
      TracingServiceGrpc.newBlockingStub(channel).create(Analysis.Req.getDefaultInstance());
      fail("create answered");
    } catch (StatusRuntimeException e) {
      assertEquals(Status.Code.UNIMPLEMENTED, e.getStatus().getCode());
    }

    Recorder<Trace.Res> answer = new Recorder<>();
    StreamObserver<Trace.Req> requests = TracingServiceGrpc.newStub(channel).stream(answer);
    requests.onNext(Trace.Req.getDefaultInstance());
    requests.onCompleted();
    try {
      // The status arrives through onError, so get throws ExecutionException wrapping the call's
      // error, and Status.fromThrowable reads the code from that cause.
      answer.done.get(5, TimeUnit.SECONDS);
      fail("stream answered");
    } catch (ExecutionException e) {
      assertEquals(Status.Code.UNIMPLEMENTED, Status.fromThrowable(e.getCause()).getCode());
    }
    // No answer came before the error.
    assertTrue(answer.answers.isEmpty());
  }

  @Test
  public void schemaSuppliersResolveTheProtoServiceAndMethods() {
    io.grpc.ServiceDescriptor service = TracingServiceGrpc.getServiceDescriptor();
    // Comparing sets ignores method order while still requiring exactly these two methods.
    assertEquals(Set.of(TracingServiceGrpc.getCreateMethod(), TracingServiceGrpc.getStreamMethod()),
        Set.copyOf(service.getMethods()));

    Descriptors.ServiceDescriptor proto =
        ((ProtoServiceDescriptorSupplier) service.getSchemaDescriptor()).getServiceDescriptor();
    assertEquals(TracingServiceGrpc.SERVICE_NAME, proto.getFullName());
    assertSame(TracingProto.getDescriptor(),
        ((ProtoFileDescriptorSupplier) service.getSchemaDescriptor()).getFileDescriptor());

    Descriptors.MethodDescriptor create = ((ProtoMethodDescriptorSupplier)
        TracingServiceGrpc.getCreateMethod().getSchemaDescriptor()).getMethodDescriptor();
    // assertSame requires the very descriptor held by the proto file, not an equal copy.
    assertSame(proto.findMethodByName("create"), create);
    assertFalse(create.isClientStreaming());

    Descriptors.MethodDescriptor stream = ((ProtoMethodDescriptorSupplier)
        TracingServiceGrpc.getStreamMethod().getSchemaDescriptor()).getMethodDescriptor();
    assertSame(proto.findMethodByName("stream"), stream);
    // stream takes many requests and gives back one answer.
    assertTrue(stream.isClientStreaming());
    assertFalse(stream.isServerStreaming());
    // The full method name is the service name, a slash and the method name as declared in the
    // proto.
    assertEquals(TracingServiceGrpc.SERVICE_NAME + "/stream",
        TracingServiceGrpc.getStreamMethod().getFullMethodName());
  }
}
