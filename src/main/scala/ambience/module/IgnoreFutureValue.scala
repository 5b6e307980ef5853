package ambience.module

import monix.eval.Task

object IgnoreFutureValue {
  extension [A](task: Task[A]) {
    /** The same task with its value discarded. */
    def void_ : Task[Unit] = task.map(_ => ())
  }
}
