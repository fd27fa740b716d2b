mtype = { sig, ack };
chan q[2] = [2] of { mtype, int };
int a[2];
int x = -3;

proctype P(chan in; int id) {
  int loc = 1;
  q[id]!sig,id;
  loc = -loc;
  a[id] = loc;
  in!ack,-id
}

init {
  chan c = [2] of { mtype, int };
  int k;
  run P(c, 0);
  run P(c, 1);
  q[0]?sig,k;
  x = k - 1;
  c?ack,_
}
