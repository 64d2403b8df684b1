package tasks

import java.util.concurrent.CompletableFuture

/**
 * The source of a task's result, completed when the service answers.
 */
typealias TaskSource = CompletableFuture<Any?>
