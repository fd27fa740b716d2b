/*
 * Builds a Promela system from P-objects and compares system.code() with exact text. Macros,
 * channels, globals and inlines come first, each section in that order, followed by the processes
 * in the order they are added. Statements are made by factory methods: a sequence joins its parts
 * with semicolons and line breaks, and a repetition with an else branch becomes a do ... od. The
 * second test pins channel equality by name, including a null name.
 */
package promela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Renders a Promela system as the translators build it: a macro, a channel, a global, an inline, a
 * proctype with a do ... od that receives and calls the inline, and an init that runs it. The
 * expected text passes spin -a.
 */
class PSystemTest {

	@Test
	void rendersProctypeChannelsLoopAndInlineCall() {
		PSystem system = PSystem.create();
		// A reference to this macro renders in parentheses, as (MAX) in the guard.
		PMacro max = PMacro.constant("MAX", PConstant.numeric(3));
		system.addMacroDef(max);
		// Each addPartDataType returns the message type, so calls chain; two byte parts give
		// {byte, byte}.
		PMessageType message = PMessageType.create().addPartDataType(PDataType.byteType()).addPartDataType(PDataType.byteType());
		// The capacity 4 renders in brackets before the message type.
		PChannel queue = PChannel.simple("queue").initialise(PConstant.numeric(4), message);
		system.addChanDecl(queue);
		PVariable total = PVariable.simple("total", PDataType.byteType());
		system.addVarDecl(total);
		PVariable amount = PVariable.simple("amount", PDataType.byteType());
		PInline add = new PInline("add", Arrays.asList(amount), PStatement.assignment(PExpression.variable(total),
				PExpression.binary(PExpression.variable(total), POperator.PLUS, PExpression.variable(amount))));
		system.addInlineDef(add);

		// A channel without capacity or message type, used as a parameter, renders as chan in.
		PChannel in = PChannel.simple("in");
		PVariable self = PVariable.simple("self", PDataType.byteType());
		PVariable counter = PVariable.simple("counter", PDataType.byteType());
		PVariable event = PVariable.simple("event", PDataType.byteType());
		PProcess machine = PProcess.proctype("Machine");
		// Parameters of different types are separated by semicolons in the proctype header.
		machine.addParam(in);
		machine.addParam(self);
		machine.addVarDecl(counter);
		machine.addVarDecl(event);
		PStatement loop = PStatement.repetition();
		// The guard becomes the :: condition before ->, and the sequence becomes the body of that
		// branch.
		loop.addBranch(PStatement.branch(
				PExpression.binary(PExpression.variable(counter), POperator.LE, PExpression.macro(max)),
				PStatement.sequence(
						PStatement.receive(PExpression.channel(in)).addRecvStmArg(PExpression.variable(event))
								.addRecvStmArg(PExpression.variable(counter)),
						PStatement.call(add, Arrays.asList(
								PExpression.binary(PExpression.variable(counter), POperator.PLUS, PExpression.variable(self)))))));
		// else -> break leaves the do once counter exceeds MAX.
		loop.setElseBranch(PStatement.breakStm());
		// xr comes first, so the process claims exclusive reading of in before the loop starts.
		machine.setStatement(PStatement.sequence(PStatement.exclusiveRead(PExpression.channel(in)), loop));
		system.addProcess(machine);
		// init sends one message and then runs Machine with queue as in and 1 as self.
		system.addProcess(PProcess.init(PStatement.sequence(
				PStatement.send(PExpression.channel(queue)).addSendStmArg(PExpression.numeric(1))
						.addSendStmArg(PExpression.numeric(2)),
				PStatement.expression(PExpression.run("Machine").addRunArg(PExpression.channel(queue))
						.addRunArg(PExpression.numeric(1))))));

		assertEquals("""
				#define MAX 3

				chan queue = [4] of {byte, byte};

				byte total;

				inline add(amount) {
				  total = total + amount
				}

				proctype Machine(chan in; byte self) {
				  byte counter;
				  byte event;

				  xr in;
				  do
				  :: counter <= (MAX) ->
				     in?event,counter;
				     add(counter + self)
				  :: else ->
				     break
				  od
				}

				init {
				  queue!1,2;
				  run Machine(queue, 1)
				}
				""", system.code());
	}

	@Test
	void channelWithoutNameComparesByName() {
		assertNotEquals(PChannel.simple(null), PChannel.simple("c"));
		// Two channels that both have a null name are equal, so equals handles a null name on
		// either side.
		assertEquals(PChannel.simple(null), PChannel.simple(null));
	}
}
