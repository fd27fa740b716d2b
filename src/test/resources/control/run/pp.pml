#define none 0
#define Client_Idle 1
#define after_Idle_2 4
#define receiving 2
#define ping 1
#define sending 1
#define Client_Waiting 2
#define Client_Done 3
#define pong 2
#define Server_stop 3
#define Server_Serving 1
#define Server_Serving_Ready 2
#define Server_Serving_Replying 3
#define after_Serving_Replying_1 5
#define Server_Done 4
#define c 1
#define s 2

chan observer = [5] of {int, int, int, int, int};
chan queues[3] = [5] of {int, int, int, chan};

int Client_MAX = 2;

proctype Client(chan eventQueue; int self; int init_count; int init_server) {
  chan ackIn = [1] of {bool};
  chan internal = [5] of {int};
  chan ackOut;

  int count;
  int server;
  int region0 = none;
  bool timedOut[1];
  int stimulus = none;
  int sender = none;
  int params[1];

  xr eventQueue;
  count = init_count;
  server = init_server;
  region0 = Client_Idle;
  eventQueue!after_Idle_2,self,none,ackIn;
  timedOut[0] = true;
  do
  :: region0 == Client_Idle ->
     stimulus = none;
     sender = none;
     if
     :: internal?[stimulus] ->
        internal?stimulus
     :: else ->
        eventQueue?stimulus,sender,params[0],ackOut
     fi;
     if
     :: stimulus == after_Idle_2 ->
        observer!receiving,sender,self,stimulus,params[0];
        if
        :: eventQueue??[after_Idle_2,_,_,_] ->
           eventQueue??after_Idle_2,_,_,_
        :: else
        fi;
        timedOut[0] = false;
        queues[server]!ping,self,count,ackIn;
        observer!sending,self,server,ping,count;
        region0 = Client_Waiting
     :: else ->
        observer!receiving,sender,self,stimulus,params[0]
     fi
  :: (region0 == Client_Waiting || region0 == Client_Idle) || !(region0 == Client_Done) ->
     stimulus = none;
     sender = none;
     if
     :: internal?[stimulus] ->
        internal?stimulus
     :: else ->
        eventQueue?stimulus,sender,params[0],ackOut
     fi;
     if
     :: region0 == Client_Idle && stimulus == after_Idle_2 ->
        observer!receiving,sender,self,stimulus,params[0];
        if
        :: eventQueue??[after_Idle_2,_,_,_] ->
           eventQueue??after_Idle_2,_,_,_
        :: else
        fi;
        timedOut[0] = false;
        queues[server]!ping,self,count,ackIn;
        observer!sending,self,server,ping,count;
        region0 = Client_Waiting
     :: (region0 == Client_Waiting && stimulus == pong) && params[0] >= Client_MAX ->
        observer!receiving,sender,self,stimulus,params[0];
        queues[server]!Server_stop,self,none,ackIn;
        observer!sending,self,server,Server_stop,none;
        ackIn?_;
        region0 = Client_Done
     :: (region0 == Client_Waiting && stimulus == pong) && params[0] < Client_MAX ->
        observer!receiving,sender,self,stimulus,params[0];
        count = params[0] + 1;
        queues[server]!ping,self,count,ackIn;
        observer!sending,self,server,ping,count
     :: else ->
        observer!receiving,sender,self,stimulus,params[0]
     fi
  :: region0 == Client_Done ->
     goto end
  od;
  end:
  skip
}

proctype Server(chan eventQueue; int self; int init_received; bool init_stopped; int init_client) {
  chan internal = [5] of {int};
  chan ackOut;
  chan ackIn = [1] of {bool};

  int received;
  bool stopped;
  int client;
  int region0 = none;
  int region1 = none;
  int stimulus = none;
  int sender = none;
  int params[1];
  bool timedOut[1];

  xr eventQueue;
  received = init_received;
  stopped = init_stopped;
  client = init_client;
  received = 0;
  region0 = Server_Serving;
  region1 = Server_Serving_Ready;
  do
  :: region1 == Server_Serving_Ready && region0 == Server_Serving ->
     stimulus = none;
     sender = none;
     if
     :: internal?[stimulus] ->
        internal?stimulus
     :: else ->
        eventQueue?stimulus,sender,params[0],ackOut
     fi;
     if
     :: stimulus == ping ->
        observer!receiving,sender,self,stimulus,params[0];
        received = params[0];
        region1 = Server_Serving_Replying;
        eventQueue!after_Serving_Replying_1,self,none,ackIn;
        timedOut[0] = true
     :: stimulus == Server_stop ->
        observer!receiving,sender,self,stimulus,params[0];
        ackOut!true;
        stopped = true;
        region0 = Server_Done;
        region1 = none
     :: else ->
        observer!receiving,sender,self,stimulus,params[0]
     fi
  :: !(region0 == Server_Done) ->
     stimulus = none;
     sender = none;
     if
     :: internal?[stimulus] ->
        internal?stimulus
     :: else ->
        eventQueue?stimulus,sender,params[0],ackOut
     fi;
     if
     :: region1 == Server_Serving_Ready && stimulus == ping ->
        observer!receiving,sender,self,stimulus,params[0];
        received = params[0];
        region1 = Server_Serving_Replying;
        eventQueue!after_Serving_Replying_1,self,none,ackIn;
        timedOut[0] = true
     :: region1 == Server_Serving_Replying && stimulus == Server_stop ->
        observer!receiving,sender,self,stimulus,params[0];
        ackOut!true;
        stopped = true;
        if
        :: eventQueue??[after_Serving_Replying_1,_,_,_] ->
           eventQueue??after_Serving_Replying_1,_,_,_
        :: else
        fi;
        timedOut[0] = false;
        region0 = Server_Done;
        region1 = none
     :: region1 == Server_Serving_Replying && stimulus == after_Serving_Replying_1 ->
        observer!receiving,sender,self,stimulus,params[0];
        if
        :: eventQueue??[after_Serving_Replying_1,_,_,_] ->
           eventQueue??after_Serving_Replying_1,_,_,_
        :: else
        fi;
        timedOut[0] = false;
        queues[client]!pong,self,received,ackIn;
        observer!sending,self,client,pong,received;
        region1 = Server_Serving_Ready
     :: region1 == Server_Serving_Ready && stimulus == Server_stop ->
        observer!receiving,sender,self,stimulus,params[0];
        ackOut!true;
        stopped = true;
        region0 = Server_Done;
        region1 = none
     :: else ->
        observer!receiving,sender,self,stimulus,params[0]
     fi
  :: region0 == Server_Done ->
     goto end
  od;
  end:
  skip
}

proctype observe() {
  end:
  do
  :: observer?_,_,_,_,_
  od
}

init {
  atomic {
    run Client(queues[c], c, 0, s);
    run Server(queues[s], s, -1, false, c);
    run observe()
  }
}
