/*
 * Defines the client and server bindings for the gRPC service "protocol.TracingService", which has
 * a unary create call (Analysis.Req to Analysis.Res) and a client-streaming stream call (many
 * Trace.Req to one Trace.Res). Both method descriptors and the service descriptor are built lazily
 * on first use and cached in volatile fields, using double-checked locking on the
 * TracingServiceGrpc class monitor. Clients pick the async, blocking or future stub, and each stub
 * issues calls on its channel with the shared descriptors. On the server, a subclass of
 * TracingServiceImplBase overrides the calls, and bindService routes incoming calls to it through
 * MethodHandlers by integer method id.
 */
package taltatix.tracing.protocol;

public final class TracingServiceGrpc {

  private TracingServiceGrpc() {}

  /**
   * Prefix of every full method name, for example "protocol.TracingService/create", and the name
   * of the service descriptor; clients and servers must agree on it for calls to be matched.
   */
  public static final String SERVICE_NAME = "protocol.TracingService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<TracingProto.Analysis.Req,
      TracingProto.Analysis.Res> getCreateMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "create",
      requestType = TracingProto.Analysis.Req.class,
      responseType = TracingProto.Analysis.Res.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<TracingProto.Analysis.Req,
      TracingProto.Analysis.Res> getCreateMethod() {
    // The volatile field is copied to a local so the fast path reads it only once. The second
    // check inside the lock stops two threads from both building a descriptor, and the volatile
    // write publishes the finished object.
    io.grpc.MethodDescriptor<TracingProto.Analysis.Req, TracingProto.Analysis.Res> getCreateMethod;
    if ((getCreateMethod = TracingServiceGrpc.getCreateMethod) == null) {
      synchronized (TracingServiceGrpc.class) {
        if ((getCreateMethod = TracingServiceGrpc.getCreateMethod) == null) {
          // UNARY here must agree with the annotation above and with asyncUnaryCall in
          // bindService. The marshallers parse bytes using the messages' default instances, and
          // the supplier lets protobuf reflection find the "create" method.
          TracingServiceGrpc.getCreateMethod = getCreateMethod =
              io.grpc.MethodDescriptor.<TracingProto.Analysis.Req, TracingProto.Analysis.Res>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "create"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TracingProto.Analysis.Req.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TracingProto.Analysis.Res.getDefaultInstance()))
              .setSchemaDescriptor(new TracingServiceMethodDescriptorSupplier("create"))
              .build();
        }
      }
    }
    return getCreateMethod;
  }

  private static volatile io.grpc.MethodDescriptor<TracingProto.Trace.Req,
      TracingProto.Trace.Res> getStreamMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "stream",
      requestType = TracingProto.Trace.Req.class,
      responseType = TracingProto.Trace.Res.class,
      methodType = io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING)
  public static io.grpc.MethodDescriptor<TracingProto.Trace.Req,
      TracingProto.Trace.Res> getStreamMethod() {
    io.grpc.MethodDescriptor<TracingProto.Trace.Req, TracingProto.Trace.Res> getStreamMethod;
    if ((getStreamMethod = TracingServiceGrpc.getStreamMethod) == null) {
      synchronized (TracingServiceGrpc.class) {
        if ((getStreamMethod = TracingServiceGrpc.getStreamMethod) == null) {
          // CLIENT_STREAMING means the client sends any number of Trace.Req messages and the
          // server answers with a single Trace.Res; this must agree with asyncClientStreamingCall
          // in bindService.
          TracingServiceGrpc.getStreamMethod = getStreamMethod =
              io.grpc.MethodDescriptor.<TracingProto.Trace.Req, TracingProto.Trace.Res>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "stream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TracingProto.Trace.Req.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  TracingProto.Trace.Res.getDefaultInstance()))
              .setSchemaDescriptor(new TracingServiceMethodDescriptorSupplier("stream"))
              .build();
        }
      }
    }
    return getStreamMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TracingServiceStub newStub(io.grpc.Channel channel) {
    return new TracingServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static TracingServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new TracingServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TracingServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new TracingServiceFutureStub(channel);
  }

  /**
   * Each default method answers with UNIMPLEMENTED status, so a subclass only needs to override
   * the calls it supports.
   */
  public static abstract class TracingServiceImplBase implements io.grpc.BindableService {

    public void create(TracingProto.Analysis.Req request,
        io.grpc.stub.StreamObserver<TracingProto.Analysis.Res> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCreateMethod(), responseObserver);
    }

    public io.grpc.stub.StreamObserver<TracingProto.Trace.Req> stream(
        io.grpc.stub.StreamObserver<TracingProto.Trace.Res> responseObserver) {
      // Ends the call with UNIMPLEMENTED and still returns a request observer, because the
      // streaming adapter needs one to deliver client messages to.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getStreamMethod(), responseObserver);
    }

    /**
     * Final so that routing stays fixed. Each descriptor is paired with a handler that holds its
     * method id, and the ServerCalls adapter decides which invoke overload of MethodHandlers runs:
     * the unary adapter calls invoke(request, observer), the client-streaming adapter calls
     * invoke(observer).
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getCreateMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                TracingProto.Analysis.Req,
                TracingProto.Analysis.Res>(
                  this, METHODID_CREATE)))
          .addMethod(
            getStreamMethod(),
            io.grpc.stub.ServerCalls.asyncClientStreamingCall(
              new MethodHandlers<
                TracingProto.Trace.Req,
                TracingProto.Trace.Res>(
                  this, METHODID_STREAM)))
          .build();
    }
  }

  /**
   * Async stub exposing both calls. AbstractStub keeps the channel and call options, and its
   * with... methods create configured copies through build.
   */
  public static final class TracingServiceStub extends io.grpc.stub.AbstractStub<TracingServiceStub> {
    private TracingServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private TracingServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected TracingServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new TracingServiceStub(channel, callOptions);
    }

    public void create(TracingProto.Analysis.Req request,
        io.grpc.stub.StreamObserver<TracingProto.Analysis.Res> responseObserver) {
      // Opens a new ClientCall for each invocation; the response or error status is delivered to
      // responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The caller sends Trace.Req messages through the returned observer's onNext and ends with
     * onCompleted; the single Trace.Res then arrives on responseObserver.
     */
    public io.grpc.stub.StreamObserver<TracingProto.Trace.Req> stream(
        io.grpc.stub.StreamObserver<TracingProto.Trace.Res> responseObserver) {
      return io.grpc.stub.ClientCalls.asyncClientStreamingCall(
          getChannel().newCall(getStreamMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * Exposes only create; the client-streaming stream call is available only on the async stub.
   */
  public static final class TracingServiceBlockingStub extends io.grpc.stub.AbstractStub<TracingServiceBlockingStub> {
    private TracingServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private TracingServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected TracingServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new TracingServiceBlockingStub(channel, callOptions);
    }

    public TracingProto.Analysis.Res create(TracingProto.Analysis.Req request) {
      // Blocks the calling thread until the response arrives; a failed call surfaces as a
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCreateMethod(), getCallOptions(), request);
    }
  }

  /**
   * Like the blocking stub, this stub exposes only create.
   */
  public static final class TracingServiceFutureStub extends io.grpc.stub.AbstractStub<TracingServiceFutureStub> {
    private TracingServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private TracingServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected TracingServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new TracingServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<TracingProto.Analysis.Res> create(
        TracingProto.Analysis.Req request) {
      // The returned future completes with the response or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCreateMethod(), getCallOptions()), request);
    }
  }

  /**
   * Ids must be distinct and must match the switch cases in MethodHandlers; bindService passes
   * each one alongside its descriptor.
   */
  private static final int METHODID_CREATE = 0;
  private static final int METHODID_STREAM = 1;

  /**
   * Implements all four adapter interfaces so one class fits whichever adapter bindService
   * chooses, although only the unary and client-streaming paths have cases.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final TracingServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(TracingServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only METHODID_CREATE reaches the unary overload; any other id means a handler was bound to
      // the wrong adapter, which fails with an AssertionError.
      switch (methodId) {
        case METHODID_CREATE:
          serviceImpl.create((TracingProto.Analysis.Req) request,
              (io.grpc.stub.StreamObserver<TracingProto.Analysis.Res>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_STREAM:
          // The casts hold because bindService pairs METHODID_STREAM only with the Trace
          // descriptor; the implementation's request observer is returned to the adapter, which
          // feeds it incoming messages.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.stream(
              (io.grpc.stub.StreamObserver<TracingProto.Trace.Res>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Resolves protobuf descriptors for reflection: the file comes from TracingProto, and the
   * service is looked up by the name "TracingService", which must match the service name in that
   * file.
   */
  private static abstract class TracingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    TracingServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return TracingProto.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("TracingService");
    }
  }

  private static final class TracingServiceFileDescriptorSupplier
      extends TracingServiceBaseDescriptorSupplier {
    TracingServiceFileDescriptorSupplier() {}
  }

  /**
   * Adds a method lookup by name; the names "create" and "stream" passed in by the descriptor
   * builders must match the method names in the proto file.
   */
  private static final class TracingServiceMethodDescriptorSupplier
      extends TracingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    TracingServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, filled in by getServiceDescriptor using the same lazy pattern as
   * the method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TracingServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getCreateMethod and getStreamMethod may lock the same class monitor while it is
          // already held here; Java monitors are reentrant, so this nesting does not deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new TracingServiceFileDescriptorSupplier())
              .addMethod(getCreateMethod())
              .addMethod(getStreamMethod())
              .build();
        }
      }
    }
    return result;
  }
}
