/*
 * Stand-in for the host platform's validation error: a 400 whose message names each failed field.
 */
package run.halo.app.infra.exception;

import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.validation.Errors;
import org.springframework.web.server.ServerWebInputException;

@Getter
public class RequestBodyValidationException extends ServerWebInputException {

    private final Errors errors;

    public RequestBodyValidationException(Errors errors) {
        super("Validation failed: " + errors.getAllErrors().stream()
            .map(error -> error instanceof org.springframework.validation.FieldError fieldError
                ? fieldError.getField() + " " + fieldError.getDefaultMessage()
                : error.getDefaultMessage())
            .collect(Collectors.joining("; ")));
        this.errors = errors;
    }
}
