/**
 * What an actor has selected (Actor.selection); it is cleared with the actor's other per-life
 * state and nothing sets it yet.
 */
final class Selection {
}
